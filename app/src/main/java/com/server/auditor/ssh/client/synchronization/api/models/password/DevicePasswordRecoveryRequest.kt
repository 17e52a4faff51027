/*
 * Carries what a device password reset sends and serialises it as the JSON body that
 * DevicePasswordRecoveryApiRepository posts.
 */
package com.server.auditor.ssh.client.synchronization.api.models.password

import com.server.auditor.ssh.client.db.SyncEntity
import com.server.auditor.ssh.client.synchronization.retrofit.EncryptedPersonalKeySetRequest
import org.json.JSONArray
import org.json.JSONObject

/** Sets a new password on the account from this device, with every local entity. */
data class DevicePasswordRecoveryRequest(
    val login: String,
    val password: String,
    val personalKeySet: EncryptedPersonalKeySetRequest,
    val entities: List<Any>,
    val salt: String,
    val hmacSalt: String,
) {
    /**
     * Every entity must be a SyncEntity or the cast throws ClassCastException; only the encrypted
     * string of personalKeySet is sent.
     */
    fun toJson(): JSONObject = JSONObject().put("login", login).put("password", password)
        .put("encrypted_personal_key_set", personalKeySet.encryptedPersonalKeySet)
        .put("objects", JSONArray(entities.map { (it as SyncEntity).toJson() }))
        .put("salt", salt).put("hmac_salt", hmacSalt)
}
