/*
 * Carries one row of the entities table and converts it to and from the server's JSON. toJson
 * leaves out awaitingUpload, and fromJson always sets it to false, so entities from the server
 * count as already uploaded. A null group becomes JSON null and back, and a missing updated_at
 * reads as an empty string.
 */
package com.server.auditor.ssh.client.db

import org.json.JSONObject

/** One synced entity: a host, group, tag, identity and so on, told apart by type. */
data class SyncEntity(
    val id: Long,
    val type: String,
    val title: String,
    val groupId: Long?,
    val updatedAt: String,
    val awaitingUpload: Boolean,
) {
    fun toJson(): JSONObject = JSONObject().put("id", id).put("type", type).put("title", title)
        .put("group", groupId ?: JSONObject.NULL).put("updated_at", updatedAt)

    companion object {
        fun fromJson(json: JSONObject) = SyncEntity(
            json.getLong("id"),
            json.getString("type"),
            json.getString("title"),
            if (json.isNull("group")) null else json.getLong("group"),
            json.optString("updated_at"),
            false
        )
    }
}
