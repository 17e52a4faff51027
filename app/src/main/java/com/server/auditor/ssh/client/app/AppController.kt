package com.server.auditor.ssh.client.app

import android.content.Context
import androidx.lifecycle.MutableLiveData

/** App-wide state: the preferences and whether a sync is running. */
class AppController private constructor(context: Context) {

    val preferences = AppPreferences(context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE))

    val syncInProgress = MutableLiveData(preferences.getBoolean("sync_in_progress", false))

    companion object {
        private lateinit var instance: AppController

        @JvmStatic
        fun getInstance(): AppController = instance

        fun init(context: Context) {
            instance = AppController(context)
        }
    }
}
