package com.server.auditor.ssh.client.synchronization

import com.server.auditor.ssh.client.app.AppPreferences

/** Remembers the sync tables whose last update failed, until a full sync brings them in again. */
class TableUpdateTracker(private val preferences: AppPreferences) {

    fun markTableAsUpdateFailed(tables: List<String>) {
        val failed = preferences.getStringSet(KEY, emptySet())!! + tables
        preferences.edit().putStringSet(KEY, failed).apply()
    }

    fun clear() {
        preferences.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "failed_sync_tables"
    }
}
