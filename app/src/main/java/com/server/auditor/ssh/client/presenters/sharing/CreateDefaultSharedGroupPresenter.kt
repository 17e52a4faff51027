/*
 * Drives the screen that turns the local top-level groups into a team's default shared group and
 * collects invitations. On first attach it primes the view, counts the hosts under each top-level
 * group from the local entities, and fetches the team's members and seats in a coroutine. Email
 * edits gate the invite button, and each invite appends the current email and role to an in-memory
 * list. Done posts every top-level group id with the invitations in one request, then leaves the
 * screen.
 */
package com.server.auditor.ssh.client.presenters.sharing

import com.crystalnix.terminal.utils.logging.ExceptionLogger
import com.server.auditor.ssh.client.app.AppComponents
import com.server.auditor.ssh.client.fragments.hostngroups.GroupPickerItem
import com.server.auditor.ssh.client.models.GroupModel
import com.server.auditor.ssh.client.models.teams.TeamMemberItem
import com.server.auditor.ssh.client.mvp.sharing.views.CreateDefaultSharedGroupView
import com.server.auditor.ssh.client.navigation.teamtrialviasharing.InvitationItem
import com.server.auditor.ssh.client.utils.EmailValidator
import java.io.IOException
import kotlinx.coroutines.launch
import moxy.MvpPresenter
import moxy.presenterScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * Creates the team's default shared group from the local top-level groups and invites members to
 * the team, each with a role.
 */
class CreateDefaultSharedGroupPresenter : MvpPresenter<CreateDefaultSharedGroupView>() {

    private val components = AppComponents.getInstance()
    private val invitations = ArrayList<InvitationItem>()
    private var groups = emptyList<GroupPickerItem>()
    /**
     * Empty until setRole is called, so an invitation made before that carries the empty role.
     */
    private var role = ""
    private var email = ""

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        viewState.initDefaultRole(DEFAULT_ROLE_POSITION)
        viewState.initRolePicker()
        viewState.initInviteEmailText()
        viewState.initInviteButton()
        // Starts disabled because the email is still empty; onEmailChanged enables it once the
        // text is valid.
        viewState.disableInviteButton()
        viewState.initDoneButton()
        // Kept in the field as well, since onDoneClicked sends these same group ids.
        groups = loadGroups()
        viewState.initDefaultSharedGroupView(groups)
        viewState.showFetchingTeamInfoProgress()
        presenterScope.launch { fetchTeamInfo() }
    }

    private fun loadGroups(): List<GroupPickerItem> {
        val entities = components.entityDb.getAll()
        // Counts the hosts directly in the group plus, recursively, those in its subgroups: group
        // 1 with two hosts and subgroup 5 holding three gives 5.
        fun countHosts(groupId: Long): Int = entities.count { it.type == "host" && it.groupId == groupId } +
            entities.filter { it.type == "group" && it.groupId == groupId }.sumOf { countHosts(it.id) }
        return entities.filter { it.type == "group" && it.groupId == null }
            .map { GroupPickerItem(GroupModel(it.id, it.title, countHosts(it.id))) }
    }

    private suspend fun fetchTeamInfo() {
        val response = try {
            components.serverClient.call("GET", "/api/v1/team")
        } catch (e: IOException) {
            null
        }
        viewState.hideFetchingTeamInfoProgress()
        if (response == null || !response.isSuccessful) {
            viewState.showCouldNotFetchTeamInfo()
            return
        }
        val members = response.body.getJSONArray("members")
        viewState.showExistedMembersList(
            (0 until members.length()).map {
                TeamMemberItem(members.getJSONObject(it).getString("email"), members.getJSONObject(it).getString("role"))
            }
        )
        viewState.showTeamSeats(response.body.getInt("seats_taken"), response.body.getInt("seats_total"))
    }

    fun setRole(role: String) {
        this.role = role
    }

    fun onEmailChanged(email: String) {
        this.email = email
        if (EmailValidator.isValid(email)) viewState.enableInviteButton() else viewState.disableInviteButton()
    }

    fun onInviteClicked() {
        if (invitations.isEmpty()) viewState.showInvitationViews()
        invitations.add(InvitationItem(email, role))
        // Sends a copy so later additions don't change the list the view already holds; the same
        // email invited twice is listed twice.
        viewState.updateInvitationsList(invitations.toList())
        viewState.clearInviteEmailText()
    }

    fun onDoneClicked() {
        val body = JSONObject()
            .put("groups", JSONArray(groups.map { it.group.id }))
            .put("invitations", JSONArray(invitations.map { JSONObject().put("email", it.email).put("role", it.role) }))
        presenterScope.launch {
            try {
                components.serverClient.call("POST", "/api/v1/team/default-shared-group", body)
            } catch (e: IOException) {
                ExceptionLogger.reportException(e)
            }
            // Leaves the screen after a reply of any status or after a logged IOException; the
            // response is not read.
            viewState.navigateDone()
        }
    }

    fun onBackPressed() {
        viewState.navigateDone()
    }

    private companion object {
        const val DEFAULT_ROLE_POSITION = 0
    }
}
