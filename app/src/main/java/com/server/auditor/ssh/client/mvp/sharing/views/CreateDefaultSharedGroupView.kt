/*
 * Declares the commands that a Moxy presenter sends to the screen that creates a default shared
 * group and invites team members. AddToEndSingle commands keep only their latest call in the view
 * state and replay it when a view reattaches. OneExecution commands run once and are not replayed.
 */
package com.server.auditor.ssh.client.mvp.sharing.views

import com.server.auditor.ssh.client.fragments.hostngroups.GroupPickerItem
import com.server.auditor.ssh.client.models.teams.TeamMemberItem
import com.server.auditor.ssh.client.navigation.teamtrialviasharing.InvitationItem
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface CreateDefaultSharedGroupView : MvpView {
    @AddToEndSingle
    fun initDefaultRole(role: Int)

    @AddToEndSingle
    fun initRolePicker()

    @AddToEndSingle
    fun initInviteEmailText()

    /**
     * Runs once, so a recreated view does not clear the field again.
     */
    @OneExecution
    fun clearInviteEmailText()

    @AddToEndSingle
    fun disableInviteButton()

    @AddToEndSingle
    fun enableInviteButton()

    @AddToEndSingle
    fun initInviteButton()

    @AddToEndSingle
    fun initDoneButton()

    @AddToEndSingle
    fun showInvitationViews()

    @AddToEndSingle
    fun updateInvitationsList(inviteList: List<InvitationItem>)

    @AddToEndSingle
    fun showExistedMembersList(list: List<TeamMemberItem>)

    @AddToEndSingle
    fun showFetchingTeamInfoProgress()

    @AddToEndSingle
    fun hideFetchingTeamInfoProgress()

    @AddToEndSingle
    fun showCouldNotFetchTeamInfo()

    @AddToEndSingle
    fun showTeamSeats(seatsSeized: Int, seatsTotal: Int)

    /**
     * Runs once, so navigation is not repeated when a view reattaches.
     */
    @OneExecution
    fun navigateDone()

    @AddToEndSingle
    fun initDefaultSharedGroupView(items: List<GroupPickerItem>)
}
