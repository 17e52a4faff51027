/*
 * One existing team member's email and role, as plain strings.
 */
package com.server.auditor.ssh.client.models.teams

data class TeamMemberItem(val email: String, val role: String)
