package com.server.auditor.ssh.client.app.repositories

import com.server.auditor.ssh.client.app.AppPreferences

/** Whether the account belongs to a team, as the last profile fetch stored it. */
class TeamInfoRepository(private val preferences: AppPreferences) {
    fun isTeamMember(): Boolean = preferences.getBoolean("is_team_member", false)
}
