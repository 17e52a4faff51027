/*
 * Team member plan data, where hoursLeft is the total hours left and progress is a percent from 0
 * to 100.
 */
package com.server.auditor.ssh.client.models

class TeamMember(
    val teamName: String,
    val daysLeft: Long,
    val hoursLeft: Long,
    val progress: Int,
    private val syncAccess: Boolean,
) {
    fun hasSyncAccess(): Boolean = syncAccess
}
