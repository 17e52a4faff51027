/*
 * Runs the sync, profile, settings, email verification and logout calls, each in a coroutine on a
 * Main-dispatched supervisor scope. ServerClient moves the request itself to IO, so listener
 * callbacks and LiveData writes happen on the main thread. startFullSync and reloadAllData share
 * sync, which raises the progress flag, runs fullSync, turns its outcome or exception into a
 * result string in a Bundle, lowers the flag and sends FULL_SYNC_FINISHED. Logout wipes the local
 * entities and stored keys whether or not the server call succeeds. Listeners stay registered
 * until they remove themselves.
 */
package com.server.auditor.ssh.client.synchronization

import android.os.Bundle
import com.crystalnix.terminal.utils.logging.ExceptionLogger
import androidx.lifecycle.MutableLiveData
import com.server.auditor.ssh.client.app.AppController
import com.server.auditor.ssh.client.app.AppPreferences
import com.server.auditor.ssh.client.app.repositories.CurrentApiKeyRepository
import com.server.auditor.ssh.client.db.SyncEntityDb
import com.server.auditor.ssh.client.synchronization.api.ServerClient
import com.server.auditor.ssh.client.synchronization.api.models.SASettings
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModelFullData
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs the sync calls against the server and tells the listeners on the main thread. It keeps
 * sync_in_progress and last_sync_datetime in the preferences and the sync-in-progress LiveData in step.
 */
class SyncServiceHelper(
    private val client: ServerClient,
    private val apiKeyRepository: CurrentApiKeyRepository,
    private val entityDb: SyncEntityDb,
    private val preferences: AppPreferences,
    private val syncInProgress: MutableLiveData<Boolean>,
    private val tableUpdateTracker: TableUpdateTracker,
) {
    /**
     * Insertion order sets the notify order; adding the same listener twice keeps one entry, so it
     * is told once per event.
     */
    private val listeners = LinkedHashSet<SyncCallbackResultReceiver>()
    /**
     * SupervisorJob keeps one failed launch from cancelling the others; Main lets
     * setSyncInProgress assign LiveData.value, which must happen on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun addListener(listener: SyncCallbackResultReceiver) {
        listeners.add(listener)
    }

    fun removeListener(listener: SyncCallbackResultReceiver) {
        listeners.remove(listener)
    }

    /** Uploads what awaits upload, then stores what the server holds. */
    fun startFullSync() = sync(upload = true)

    /** Stores what the server holds in place of the local data; useLocal uploads the local changes first. */
    fun reloadAllData(useLocal: Boolean) = sync(upload = useLocal)

    private fun sync(upload: Boolean) {
        scope.launch {
            // Raised before any request so observers see progress from the start.
            setSyncInProgress(true)
            val bundle = Bundle()
            val result = try {
                fullSync(upload)
            } catch (e: IOException) {
                RESULT_NETWORK_ERROR
            } catch (e: Exception) {
                bundle.putSerializable(EXTRA_EXCEPTION, e)
                // Any other exception travels in the bundle; EXTRA_EXCEPTION is the key and
                // RESULT_EXCEPTION the value, and both are "exception".
                RESULT_EXCEPTION
            }
            // Lowered on every path before the listeners hear the result.
            setSyncInProgress(false)
            bundle.putString(EXTRA_RESULT, result)
            notifyListeners(FULL_SYNC_FINISHED, bundle)
        }
    }

    /**
     * Fetches the account's profile (plan, team, email and two-factor state) into the preferences,
     * then tells the listeners USER_PROFILE_UPDATED.
     */
    fun getUserProfile() = callServer("GET", "/api/v1/profile", JSONObject()) { profile ->
        preferences.edit().putString("user_profile", profile.toString())
            .putBoolean("settings_two_factor_enabled", profile.getBoolean("two_factor_enabled"))
            .putString("two_factor_method", profile.getString("two_factor_method"))
            .putBoolean("is_team_member", profile.getString("plan_type").startsWith("team")).apply()
        // Runs only inside onSuccess, so a non-2xx reply or a failed connection sends no
        // USER_PROFILE_UPDATED. is_team_member holds for any plan_type that starts with team, such
        // as team_trial.
        notifyListeners(USER_PROFILE_UPDATED, Bundle())
    }

    fun putSettings(settings: SASettings) = callServer("PUT", "/api/v1/settings", settings.toJson()) {}

    fun requestVerifyEmail() = callServer("POST", "/api/v1/email/verify", JSONObject()) {}

    /**
     * Only IOException is caught and logged; a non-2xx reply skips onSuccess, which runs back on
     * the main thread with the reply body.
     */
    private fun callServer(method: String, path: String, body: JSONObject, onSuccess: (JSONObject) -> Unit) {
        scope.launch {
            try {
                val response = client.call(method, path, body)
                if (response.isSuccessful) onSuccess(response.body)
            } catch (e: IOException) {
                ExceptionLogger.reportException(e)
            }
        }
    }

    /** Tells the server, then forgets the ApiKey, the keys and the local data. */
    fun startExperimentalLogout() {
        scope.launch {
            try {
                client.call("POST", "/api/v1/logout")
            } catch (e: IOException) {
                ExceptionLogger.reportException(e)
            }
            // Reached after the server call whatever its outcome.
            entityDb.replaceAll(emptyList())
            preferences.edit().remove("api_key").remove("encryption_key").remove("hmac_key")
                .remove("last_sync_datetime").remove("user_profile").apply()
            notifyListeners(LOGOUT_FINISHED, Bundle())
        }
    }

    private suspend fun fullSync(upload: Boolean): String {
        // Without an ApiKey no request is made and the result is cancelled, though sync still
        // raises and lowers the flag.
        if (apiKeyRepository.getApiKey() == null) return RESULT_CANCELLED
        // Without upload an empty array goes up, so the server just returns what it holds.
        val objects = JSONArray(if (upload) entityDb.getAwaitingUpload().map { it.toJson() } else emptyList())
        val response = client.call("POST", "/api/v1/sync/bulk", JSONObject().put("objects", objects))
        // A non-2xx reply leaves the local data as it was.
        if (!response.isSuccessful) return RESULT_FAILED
        // Local entities are replaced wholesale, so with upload false any changes awaiting upload
        // are dropped.
        entityDb.replaceAll(BulkModelFullData.fromJson(response.body).objects)
        // Failed tables are forgotten only after the server's data is stored.
        tableUpdateTracker.clear()
        // Local time with no zone; Locale.US keeps the digits ASCII, and the pattern matches the
        // one DateUtils.formatSyncDate parses.
        val now = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date())
        preferences.edit().putString("last_sync_datetime", now).apply()
        return RESULT_SUCCESS
    }

    private fun setSyncInProgress(inProgress: Boolean) {
        preferences.edit().putBoolean("sync_in_progress", inProgress).apply()
        syncInProgress.value = inProgress
    }

    private fun notifyListeners(code: Int, bundle: Bundle) {
        // Iterates a copy, since listeners such as SyncServiceWatchRepository remove themselves
        // inside the callback.
        for (listener in listeners.toList()) {
            listener.onServiceCallback(code, bundle)
        }
    }

    companion object {
        const val FULL_SYNC_FINISHED = 1
        const val LOGOUT_FINISHED = 2
        const val USER_PROFILE_UPDATED = 3
        const val EXTRA_RESULT = "result"
        const val EXTRA_EXCEPTION = "exception"
        const val RESULT_SUCCESS = "success"
        const val RESULT_FAILED = "failed"
        const val RESULT_EXCEPTION = "exception"
        const val RESULT_NETWORK_ERROR = "network_error"
        const val RESULT_CANCELLED = "cancelled"

        /** Whether keys and passwords are synced too. */
        @JvmStatic
        fun isIdentitySynced(): Boolean =
            AppController.getInstance().preferences.getBoolean("use_sync_keys_and_passwords", false)
    }
}
