/*
 * Runs at process start: it keeps the application context and builds AppController, then
 * AppComponents. That order matters because AppComponents reads AppController's preferences and
 * key repository.
 */
package com.server.auditor.ssh.client.app

import android.app.Application
import android.content.Context

class TermiusApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = this
        AppController.init(this)
        AppComponents.init(this)
    }

    companion object {
        private lateinit var appContext: Context

        @JvmStatic
        fun getAppContext(): Context = appContext

        @JvmStatic
        fun getTermiusAppContext(): Context = appContext
    }
}
