/*
 * Posts a salt regeneration request and maps the reply to a CryptoRegenerateResult. Only an
 * IOException becomes NetworkError; other thrown errors reach the caller.
 */
package com.server.auditor.ssh.client.repositories.api

import com.server.auditor.ssh.client.synchronization.api.ServerClient
import java.io.IOException

/** Asks the server for new encryption and HMAC salts. */
class CryptoRegenerateApiRepository(private val client: ServerClient) {

    sealed class CryptoRegenerateResult {
        data class Success(val salt: String, val hmacSalt: String) : CryptoRegenerateResult()
        object Empty : CryptoRegenerateResult()
        data class Failed(val message: String) : CryptoRegenerateResult()
        data class Error(val message: String) : CryptoRegenerateResult()
        object NetworkError : CryptoRegenerateResult()
        object Unauthorized : CryptoRegenerateResult()
    }

    suspend fun regenerateCrypto(): CryptoRegenerateResult = try {
        val response = client.call("POST", "/api/v1/crypto/regenerate")
        when {
            // Checked before Success, so a 200 without salt gives Empty rather than a
            // JSONException; a salt without hmac_salt still throws.
            response.code == 200 && !response.body.has("salt") -> CryptoRegenerateResult.Empty
            response.code == 200 -> CryptoRegenerateResult.Success(
                response.body.getString("salt"),
                response.body.getString("hmac_salt")
            )
            // Placed ahead of the 4xx range so 401 isn't Failed. For example, 404 gives Failed
            // with the detail text, while 201 or 500 gives Error.
            response.code == 401 -> CryptoRegenerateResult.Unauthorized
            response.code in 400..499 -> CryptoRegenerateResult.Failed(response.message())
            else -> CryptoRegenerateResult.Error(response.message())
        }
    } catch (e: IOException) {
        CryptoRegenerateResult.NetworkError
    }
}
