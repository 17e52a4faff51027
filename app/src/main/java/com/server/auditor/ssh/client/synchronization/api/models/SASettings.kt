package com.server.auditor.ssh.client.synchronization.api.models

import com.server.auditor.ssh.client.app.AppController
import org.json.JSONObject

/** The account settings that the server keeps, as this device has them. */
class SASettings {
    private val syncKeysAndPasswords =
        AppController.getInstance().preferences.getBoolean("use_sync_keys_and_passwords", false)

    fun toJson(): JSONObject = JSONObject().put("use_sync_keys_and_passwords", syncKeysAndPasswords)
}
