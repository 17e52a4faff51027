package com.server.auditor.ssh.client.repositories

import com.server.auditor.ssh.client.synchronization.api.ServerClient
import java.io.IOException

/** Deletes the connection history that the server keeps; true when it did. */
class ClearRemoteHistoryRepository(private val client: ServerClient) {
    suspend fun clearRemoteHistory(): Boolean = try {
        client.call("DELETE", "/api/v1/history").isSuccessful
    } catch (e: IOException) {
        false
    }
}
