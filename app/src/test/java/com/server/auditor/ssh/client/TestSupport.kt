package com.server.auditor.ssh.client

import android.os.Looper
import com.server.auditor.ssh.client.app.AppComponents
import com.server.auditor.ssh.client.encryption.EncryptionUtil
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Signs this device in to the server stand-in (a new email creates the account). */
fun signIn(email: String, password: String): ApiKey = runBlocking {
    val components = AppComponents.getInstance()
    val body = JSONObject().put("username", email).put("password", EncryptionUtil.getSHA256(password))
    val apiKey = ApiKey.fromJson(components.serverClient.call("POST", "/api/v1/login", body).body)
    components.apiKeyRepository.saveApiKey(apiKey)
    components.encryptionHelper.reGenerateEncryption(apiKey, password, {}, {})
    apiKey
}

/** Runs the main looper until the condition holds, while the server calls run off it. */
fun waitUntil(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not met")
}
