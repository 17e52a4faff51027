package com.server.auditor.ssh.client.synchronization.api.models.bulk

import com.server.auditor.ssh.client.db.SyncEntity
import org.json.JSONObject

/** The entities that a server answer carries, as the server stores them. */
data class BulkModelFullData(val objects: List<SyncEntity>) {
    companion object {
        @JvmStatic
        fun fromJson(json: JSONObject): BulkModelFullData {
            val array = json.getJSONArray("objects")
            return BulkModelFullData((0 until array.length()).map { SyncEntity.fromJson(array.getJSONObject(it)) })
        }
    }
}
