/*
 * Wraps one full sync of SyncServiceHelper as a suspending call. It registers a listener, starts
 * the sync, and resumes with the FullSyncResult mapped from the result string in the finishing
 * bundle.
 */
package com.server.auditor.ssh.client.repositories

import android.os.Bundle
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Starts a full sync and waits for its result. */
class SyncServiceWatchRepository(private val syncServiceHelper: SyncServiceHelper) {

    sealed class FullSyncResult {
        object Success : FullSyncResult()
        object Failed : FullSyncResult()
        data class FailedException(val throwable: Throwable?) : FullSyncResult()
        object NetworkError : FullSyncResult()
        object Cancelled : FullSyncResult()
    }

    suspend fun waitForFullSync(): FullSyncResult = suspendCancellableCoroutine { cont ->
        val listener = object : SyncCallbackResultReceiver {
            override fun onServiceCallback(code: Int, bundle: Bundle) {
                // Logout and profile callbacks pass through and leave the listener registered.
                if (code != SyncServiceHelper.FULL_SYNC_FINISHED) return
                // Removed before resuming, so a later sync's finish can't resume the continuation
                // a second time.
                syncServiceHelper.removeListener(this)
                cont.resume(
                    when (bundle.getString(SyncServiceHelper.EXTRA_RESULT)) {
                        SyncServiceHelper.RESULT_SUCCESS -> FullSyncResult.Success
                        SyncServiceHelper.RESULT_NETWORK_ERROR -> FullSyncResult.NetworkError
                        SyncServiceHelper.RESULT_CANCELLED -> FullSyncResult.Cancelled
                        // The exception extra may be absent, which gives FailedException(null).
                        SyncServiceHelper.RESULT_EXCEPTION -> FullSyncResult.FailedException(
                            bundle.getSerializable(SyncServiceHelper.EXTRA_EXCEPTION) as Throwable?
                        )
                        else -> FullSyncResult.Failed
                    }
                )
            }
        }
        // Cancelling the wait only unregisters the listener; the sync keeps running in the
        // helper's own scope.
        cont.invokeOnCancellation { syncServiceHelper.removeListener(listener) }
        // Registered before the sync starts so its finish can't be missed.
        syncServiceHelper.addListener(listener)
        syncServiceHelper.startFullSync()
    }
}
