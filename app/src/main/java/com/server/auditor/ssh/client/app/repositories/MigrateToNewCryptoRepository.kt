/*
 * Sends one POST to /api/v1/migrate with the request's JSON and turns the reply into a
 * MigrateResult for the caller to branch on.
 */
package com.server.auditor.ssh.client.app.repositories

import com.server.auditor.ssh.client.synchronization.api.ServerClient
import com.server.auditor.ssh.client.synchronization.api.models.srp.SrpMigrationOldPasswordRequest
import java.io.IOException

/** Moves the account to the new encryption with the SRP proof and a security token. */
class MigrateToNewCryptoRepository(private val client: ServerClient) {

    /** The server's field errors; securityToken is set when the token was refused. */
    data class MigrateError(val securityToken: String?)

    sealed class MigrateResult {
        object Success : MigrateResult()
        data class Throttled(val retryAfter: Int) : MigrateResult()
        data class Unauthorized(val error: MigrateError) : MigrateResult()
        object Forbidden : MigrateResult()
        object NetworkError : MigrateResult()
        data class Failed(val code: Int) : MigrateResult()
    }

    suspend fun migrate(request: SrpMigrationOldPasswordRequest): MigrateResult = try {
        val response = client.call("POST", "/api/v1/migrate", request.toJson())
        // 200 gives Success; 401 gives Unauthorized with the first security_token error, if any;
        // 403 gives Forbidden; 429 gives Throttled with retry_after read from the body; any other
        // code gives Failed with that code.
        when (response.code) {
            200 -> MigrateResult.Success
            401 -> MigrateResult.Unauthorized(
                MigrateError(response.body.optJSONArray("security_token")?.optString(0))
            )
            403 -> MigrateResult.Forbidden
            // A 429 body without retry_after throws JSONException, which is not caught here; only
            // IOException becomes NetworkError.
            429 -> MigrateResult.Throttled(response.body.getInt("retry_after"))
            else -> MigrateResult.Failed(response.code)
        }
    } catch (e: IOException) {
        MigrateResult.NetworkError
    }
}
