/*
 * Posts the password hash and maps the reply to a SecurityTokenResult. An IOException becomes
 * NetworkError, and any other exception is wrapped in Exception.
 */
package com.server.auditor.ssh.client.repositories.api

import com.server.auditor.ssh.client.synchronization.api.ServerClient
import java.io.IOException
import org.json.JSONObject

/** Trades the password's hash for a short-lived security token. */
class SecurityTokenApiRepository(private val client: ServerClient) {

    sealed class SecurityTokenResult {
        data class Success(val securityToken: String) : SecurityTokenResult()
        data class Failed(val message: String) : SecurityTokenResult()
        data class Throttled(val retryAfter: Int) : SecurityTokenResult()
        data class Exception(val throwable: Throwable) : SecurityTokenResult()
        object NetworkError : SecurityTokenResult()
        object Unauthenticated : SecurityTokenResult()
        object UnexpectedError : SecurityTokenResult()
        object BadRequest : SecurityTokenResult()
    }

    suspend fun obtainSecurityToken(passwordHash: String): SecurityTokenResult = try {
        // The hash is sent under the key password.
        val response = client.call("POST", "/api/v1/security-token", JSONObject().put("password", passwordHash))
        when (response.code) {
            200 -> SecurityTokenResult.Success(response.body.getString("security_token"))
            400 -> SecurityTokenResult.BadRequest
            401 -> SecurityTokenResult.Unauthenticated
            // when tests its branches top-down, so 429 becomes Throttled before the 402..499 range
            // is reached. For example, 404 gives Failed, and 201 or 500 gives UnexpectedError.
            429 -> SecurityTokenResult.Throttled(response.body.getInt("retry_after"))
            in 402..499 -> SecurityTokenResult.Failed(response.message())
            else -> SecurityTokenResult.UnexpectedError
        }
    } catch (e: IOException) {
        SecurityTokenResult.NetworkError
    } catch (e: Exception) {
        // Also catches the JSONException from a 200 without security_token or a 429 without
        // retry_after.
        SecurityTokenResult.Exception(e)
    }
}
