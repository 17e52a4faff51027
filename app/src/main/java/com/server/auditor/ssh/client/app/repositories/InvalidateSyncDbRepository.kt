package com.server.auditor.ssh.client.app.repositories

import com.server.auditor.ssh.client.app.AppPreferences
import com.server.auditor.ssh.client.db.SyncEntityDb

/** Makes the next full sync upload every local entity again, under the new keys. */
class InvalidateSyncDbRepository(
    private val entityDb: SyncEntityDb,
    private val preferences: AppPreferences,
) {
    /** A team member's shared entities sit in the same table, so both cases mark every row. */
    fun invalidate(isTeamMember: Boolean) {
        entityDb.markAllForUpload()
        preferences.edit().remove("last_sync_datetime").apply()
    }
}
