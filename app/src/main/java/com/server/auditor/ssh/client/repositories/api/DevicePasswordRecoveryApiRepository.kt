/*
 * Posts the recovery request and maps each status to a DevicePasswordRecoveryResult, with the
 * server's detail text as the message where one is kept. Only an IOException becomes NetworkError;
 * a JSONException from a missing field reaches the caller.
 */
package com.server.auditor.ssh.client.repositories.api

import com.server.auditor.ssh.client.synchronization.api.ServerClient
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey
import com.server.auditor.ssh.client.synchronization.api.models.password.DevicePasswordRecoveryRequest
import java.io.IOException

/** Sets the new password, keys and entities on the server; answers the new ApiKey. */
class DevicePasswordRecoveryApiRepository(private val client: ServerClient) {

    sealed class DevicePasswordRecoveryResult {
        data class Success(val apiKey: ApiKey) : DevicePasswordRecoveryResult()
        data class InvalidRequest(val message: String) : DevicePasswordRecoveryResult()
        data class Throttled(val retryAfter: Int) : DevicePasswordRecoveryResult()
        data class Failed(val message: String) : DevicePasswordRecoveryResult()
        object Unknown : DevicePasswordRecoveryResult()
        object NetworkError : DevicePasswordRecoveryResult()
        data class Error(val message: String) : DevicePasswordRecoveryResult()
        data class Cancelled(val message: String) : DevicePasswordRecoveryResult()
        data class Rejected(val message: String) : DevicePasswordRecoveryResult()
    }

    suspend fun recoverPassword(request: DevicePasswordRecoveryRequest): DevicePasswordRecoveryResult = try {
        // toJson casts every entity to SyncEntity, so a list of other types throws before anything
        // is sent.
        val response = client.call("POST", "/api/v1/device/password-recovery", request.toJson())
        // Empty when the body has no detail field.
        val message = response.message()
        // Statuses not listed, such as 201, 302 or 404, give Unknown.
        when (response.code) {
            // fromJson needs username, key, salt and hmac_salt in the body, and it also picks up
            // the optional key set and terminal objects.
            200 -> DevicePasswordRecoveryResult.Success(ApiKey.fromJson(response.body))
            400 -> DevicePasswordRecoveryResult.InvalidRequest(message)
            401 -> DevicePasswordRecoveryResult.Failed(message)
            403 -> DevicePasswordRecoveryResult.Rejected(message)
            409 -> DevicePasswordRecoveryResult.Cancelled(message)
            // retry_after is read from the body; without it getInt throws.
            429 -> DevicePasswordRecoveryResult.Throttled(response.body.getInt("retry_after"))
            in 500..599 -> DevicePasswordRecoveryResult.Error(message)
            else -> DevicePasswordRecoveryResult.Unknown
        }
    } catch (e: IOException) {
        DevicePasswordRecoveryResult.NetworkError
    }
}
