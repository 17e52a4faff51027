package com.server.auditor.ssh.client.synchronization.api

import com.server.auditor.ssh.client.app.repositories.CurrentApiKeyRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import server.StubServer

/**
 * Sends the app's requests (a method, a path and a JSON body) to the server, signed with the stored
 * ApiKey, off the main thread. A server that can't be reached throws IOException.
 */
class ServerClient(
    private val server: StubServer,
    private val apiKeyRepository: CurrentApiKeyRepository,
) {
    class Response(val code: Int, val body: JSONObject) {
        val isSuccessful get() = code in 200..299

        fun message(): String = body.optString("detail")
    }

    suspend fun call(method: String, path: String, body: JSONObject = JSONObject()): Response =
        withContext(Dispatchers.IO) {
            val authorization = apiKeyRepository.getApiKey()?.let { "ApiKey ${it.username}:${it.key}" }
            val answer = server.handle(method, path, authorization, body.toString())
            Response(answer.first, JSONObject(answer.second.ifEmpty { "{}" }))
        }
}
