package com.server.auditor.ssh.client.app

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.server.auditor.ssh.client.app.repositories.CurrentApiKeyRepository
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey

/** App-wide state: the preferences, the account and whether a sync is running. */
class AppController private constructor(context: Context) {

    val preferences = AppPreferences(context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE))

    val syncInProgress = MutableLiveData(preferences.getBoolean("sync_in_progress", false))

    val apiKeyRepository = CurrentApiKeyRepository(preferences)

    fun getApiKey(): ApiKey? = apiKeyRepository.getApiKey()

    fun isAuthorized(): Boolean = getApiKey() != null

    companion object {
        private lateinit var instance: AppController

        @JvmStatic
        fun getInstance(): AppController = instance

        fun init(context: Context) {
            instance = AppController(context)
        }
    }
}
