/*
 * Copies each object's updated_at from a bulk server reply into the matching local row, one UPDATE
 * per object, on the IO dispatcher. Objects with no matching local row change nothing.
 */
package com.server.auditor.ssh.client.app.repositories

import com.server.auditor.ssh.client.db.SyncEntityDb
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModelFullData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Takes the server's updated_at for the local entities that it names. */
class UpdatedAtRepository(private val entityDb: SyncEntityDb) {
    suspend fun updateUpdatedAt(data: BulkModelFullData) = withContext(Dispatchers.IO) {
        for (entity in data.objects) {
            entityDb.setUpdatedAt(entity.type, entity.id, entity.updatedAt)
        }
    }
}
