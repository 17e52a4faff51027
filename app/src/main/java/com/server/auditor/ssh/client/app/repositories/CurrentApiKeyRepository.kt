package com.server.auditor.ssh.client.app.repositories

import com.server.auditor.ssh.client.app.AppPreferences
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey
import org.json.JSONObject

/** The ApiKey this device is signed in with; none when signed out. */
class CurrentApiKeyRepository(private val preferences: AppPreferences) {

    fun getApiKey(): ApiKey? = preferences.getString("api_key", null)?.let { ApiKey.fromJson(JSONObject(it)) }

    fun saveApiKey(apiKey: ApiKey) {
        preferences.edit().putString("api_key", apiKey.toJson().toString()).apply()
    }
}
