package com.server.auditor.ssh.client.synchronization.handleresponse

import android.os.Bundle

/** Told on the main thread when a call of SyncServiceHelper ends. */
interface SyncCallbackResultReceiver {
    fun onServiceCallback(code: Int, bundle: Bundle)
}
