/*
 * Fetches the salt and username with one GET and returns a SrpSaltResult; the salt arrives
 * Base64-encoded and is decoded to bytes here.
 */
package com.server.auditor.ssh.client.app.repositories

import android.util.Base64
import com.server.auditor.ssh.client.synchronization.api.ServerClient
import java.io.IOException

/** Asks the server for the account's SRP salt and username. */
class SrpSaltRepository(private val client: ServerClient) {

    sealed class SrpSaltResult {
        class Success(val salt: ByteArray, val username: String) : SrpSaltResult()
        data class Failed(val message: String) : SrpSaltResult()
        data class Exception(val throwable: Throwable) : SrpSaltResult()
        object NetworkError : SrpSaltResult()
        object UnexpectedError : SrpSaltResult()
    }

    suspend fun requestSalt(): SrpSaltResult = try {
        val response = client.call("GET", "/api/v1/srp/salt")
        when (response.code) {
            200 -> SrpSaltResult.Success(
                Base64.decode(response.body.getString("salt"), Base64.DEFAULT),
                response.body.getString("username")
            )
            in 400..499 -> SrpSaltResult.Failed(response.message())
            else -> SrpSaltResult.UnexpectedError
        }
    } catch (e: IOException) {
        SrpSaltResult.NetworkError
    } catch (e: Exception) {
        SrpSaltResult.Exception(e)
    }
}
