package com.server.auditor.ssh.client.repositories

import com.server.auditor.ssh.client.synchronization.api.ServerClient
import java.io.IOException

/** Turns the connection history sync on at the server; true when it did. */
class InitiateHistorySyncRepository(private val client: ServerClient) {
    suspend fun initiateHistorySync(): Boolean = try {
        client.call("POST", "/api/v1/history/sync").isSuccessful
    } catch (e: IOException) {
        false
    }
}
