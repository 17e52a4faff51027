/*
 * Keeps every synced entity in one SQLite table keyed by id, with a type column and an
 * awaiting_upload flag that marks rows the next sync should send. Rows added by insert start
 * flagged, because of the column default. replaceAll loads the server's copy with the flag
 * cleared, and markAllForUpload flags every row again. All reads go through one query helper that
 * orders by id.
 */
package com.server.auditor.ssh.client.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The local store of synced entities: one table, the type column tells them apart. */
class SyncEntityDb(context: Context) : SQLiteOpenHelper(context, "entities.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // The column order here must match the positional cursor reads in query, which read
        // columns by index 0 to 5.
        db.execSQL(
            "CREATE TABLE entities (id INTEGER PRIMARY KEY, type TEXT NOT NULL, title TEXT NOT NULL, " +
                "group_id INTEGER, updated_at TEXT NOT NULL DEFAULT '', awaiting_upload INTEGER NOT NULL DEFAULT 1)"
        )
    }

    /**
     * The schema is at version 1, so no upgrade steps run.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun insert(type: String, title: String, groupId: Long? = null): Long {
        val values = ContentValues()
        values.put("type", type)
        values.put("title", title)
        values.put("group_id", groupId)
        // The id is left to SQLite's INTEGER PRIMARY KEY, so the new rowid is returned;
        // insertOrThrow throws SQLException on failure instead of returning -1.
        return writableDatabase.insertOrThrow("entities", null, values)
    }

    /**
     * A null type gives no WHERE clause and returns every row.
     */
    fun getAll(type: String? = null): List<SyncEntity> = query(type?.let { "type = ?" }, type)

    /**
     * The column has INTEGER affinity, so the text argument "1" is converted and compares equal to
     * the stored 1.
     */
    fun getAwaitingUpload(): List<SyncEntity> = query("awaiting_upload = ?", "1")

    fun markAllForUpload() {
        writableDatabase.execSQL("UPDATE entities SET awaiting_upload = 1")
    }

    /**
     * When no row has this type and id, nothing changes.
     */
    fun setUpdatedAt(type: String, id: Long, updatedAt: String) {
        writableDatabase.execSQL(
            "UPDATE entities SET updated_at = ? WHERE type = ? AND id = ?",
            arrayOf(updatedAt, type, id)
        )
    }

    /** Stores what the server holds in place of the local table. */
    fun replaceAll(entities: List<SyncEntity>) {
        // The delete and all inserts run in one transaction, so an insert that throws rolls
        // everything back and the old rows stay.
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("entities", null, null)
            for (entity in entities) {
                val values = ContentValues()
                values.put("id", entity.id)
                values.put("type", entity.type)
                values.put("title", entity.title)
                values.put("group_id", entity.groupId)
                values.put("updated_at", entity.updatedAt)
                // Rows loaded from the server count as already uploaded.
                values.put("awaiting_upload", 0)
                db.insertOrThrow("entities", null, values)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun query(selection: String?, arg: String?): List<SyncEntity> {
        val args = arg?.let { arrayOf(it) }
        // Ordered by id, so every list comes back in ascending id order.
        readableDatabase.query("entities", null, selection, args, null, null, "id").use { c ->
            val result = ArrayList<SyncEntity>()
            while (c.moveToNext()) {
                result.add(
                    SyncEntity(
                        c.getLong(0), c.getString(1), c.getString(2),
                        if (c.isNull(3)) null else c.getLong(3), c.getString(4), c.getInt(5) == 1
                    )
                )
            }
            return result
        }
    }
}
