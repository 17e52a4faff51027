/*
 * Stores the last notification payload as one JSON string under a single preferences key and
 * rebuilds it on read. saveCache overwrites the whole entry, so the cache holds one header and its
 * list at a time. getCache returns Empty only when nothing is stored.
 */
package com.server.auditor.ssh.client.app.repositories

import com.server.auditor.ssh.client.app.AppPreferences
import org.json.JSONArray
import org.json.JSONObject

/** The in-app notifications last fetched, kept in the preferences. */
class InAppNotificationsCacheRepository(private val preferences: AppPreferences) {

    sealed class NotificationsCacheResult {
        data class Success(val data: InAppNotificationsData.NotificationsPayload) : NotificationsCacheResult()

        object Empty : NotificationsCacheResult()
    }

    fun getCache(): NotificationsCacheResult {
        val json = preferences.getString(KEY, null)?.let { JSONObject(it) } ?: return NotificationsCacheResult.Empty
        // A stored value missing header, notifications, or an item's id or text makes these
        // getters throw JSONException rather than return Empty.
        val array = json.getJSONArray("notifications")
        val items = (0 until array.length()).map {
            val item = array.getJSONObject(it)
            InAppNotificationsData.Notification(item.getInt("id"), item.getString("text"))
        }
        return NotificationsCacheResult.Success(
            InAppNotificationsData.NotificationsPayload(json.getString("header"), items)
        )
    }

    fun saveCache(payload: InAppNotificationsData.NotificationsPayload) {
        // The notifications keep their order, so getCache returns them in the order saved.
        val items = JSONArray(payload.notifications.map { JSONObject().put("id", it.id).put("text", it.text) })
        val json = JSONObject().put("header", payload.header).put("notifications", items)
        preferences.edit().putString(KEY, json.toString()).apply()
    }

    private companion object {
        const val KEY = "in_app_notifications_cache"
    }
}
