/*
 * Holds app-wide state built from one SharedPreferences file named app_preferences: the signed-in
 * ApiKey through CurrentApiKeyRepository, a stored user profile, the theme and a LiveData flag for
 * a running sync. init must run before getInstance, or the lateinit instance throws.
 * TermiusApplication.onCreate calls it before AppComponents.init, and hasUnsyncedData in turn
 * needs AppComponents to exist.
 */
package com.server.auditor.ssh.client.app

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.server.auditor.ssh.client.app.repositories.CurrentApiKeyRepository
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey
import org.json.JSONObject

/** App-wide state: the preferences, the account and whether a sync is running. */
class AppController private constructor(context: Context) {

    val preferences = AppPreferences(context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE))

    /**
     * Seeded once from the stored sync_in_progress value when the controller is built.
     */
    val syncInProgress = MutableLiveData(preferences.getBoolean("sync_in_progress", false))

    val apiKeyRepository = CurrentApiKeyRepository(preferences)

    fun getApiKey(): ApiKey? = apiKeyRepository.getApiKey()

    /**
     * Signed in means only that an ApiKey is stored; nothing here checks it with the server.
     */
    fun isAuthorized(): Boolean = getApiKey() != null

    /** The profile that the last fetch stored, or null. */
    fun getUserProfile(): JSONObject? = preferences.getString("user_profile", null)?.let { JSONObject(it) }

    /**
     * False when no profile is stored or it lacks email_verified, since optBoolean then gives
     * false.
     */
    fun isEmailVerified(): Boolean = getUserProfile()?.optBoolean("email_verified") == true

    /**
     * Reads through AppComponents, so it throws if called before AppComponents.init.
     */
    fun hasUnsyncedData(): Boolean = AppComponents.getInstance().entityDb.getAwaitingUpload().isNotEmpty()

    /**
     * Same spellings as SyncEntityDb's type column and ChangePasswordModelProvider's queries.
     */
    fun getSyncTables(): List<String> = listOf(
        "host", "group", "tag", "ssh_config", "identity", "ssh_key", "snippet", "port_forwarding_rule", "known_host", "tag_host"
    )

    /** The chosen colour theme: 0 light, 1 dark, 2 black. */
    fun getTheme(): Int = preferences.getInt("theme", 0)

    companion object {
        private lateinit var instance: AppController

        @JvmStatic
        fun getInstance(): AppController = instance

        fun init(context: Context) {
            instance = AppController(context)
        }
    }
}
