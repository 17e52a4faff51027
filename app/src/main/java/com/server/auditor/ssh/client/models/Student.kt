/*
 * Student plan data: the days left, which may be negative, and sync access.
 */
package com.server.auditor.ssh.client.models

class Student(val daysLeft: Long, private val syncAccess: Boolean) {
    fun hasSyncAccess(): Boolean = syncAccess
}
