package com.server.auditor.ssh.client.utils.analytics

import android.util.Log
import com.server.auditor.ssh.client.utils.analytics.types.CloudProvider

/** Analytics of the cloud imports: the events go to the log. */
class CloudImportManager private constructor() {

    fun onImportStarted(provider: CloudProvider) {
        Log.i("CloudImportManager", "import started: $provider")
    }

    companion object {
        private val instance = CloudImportManager()

        @JvmStatic
        fun getInstance(): CloudImportManager = instance
    }
}
