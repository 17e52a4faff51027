/*
 * One pending invitation's email and role, as shown by TeamInviteAdapter.
 */
package com.server.auditor.ssh.client.navigation.teamtrialviasharing

data class InvitationItem(val email: String, val role: String)
