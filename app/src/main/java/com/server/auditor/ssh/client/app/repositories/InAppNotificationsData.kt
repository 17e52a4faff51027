/*
 * Holds the plain value types that the notifications cache reads and writes.
 */
package com.server.auditor.ssh.client.app.repositories

class InAppNotificationsData {
    data class NotificationsPayload(val header: String, val notifications: List<Notification>)

    data class Notification(val id: Int, val text: String)
}
