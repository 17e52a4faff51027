/*
 * Declares the calls a presenter makes to draw the account screen's plan section: a loading state,
 * one show call per plan kind, a team-trial title and info, and calls to hide the restore and
 * manager parts.
 */
package com.server.auditor.ssh.client.contract

import com.server.auditor.ssh.client.models.Student
import com.server.auditor.ssh.client.models.Teacher
import com.server.auditor.ssh.client.models.TeamManager
import com.server.auditor.ssh.client.models.TeamMember

/** The plan section of the account screen. */
interface SubscriptionView {
    fun showSubscriptionLoading()

    fun showFreePlan()

    /**
     * Time left comes split into days, hours and minutes, with the progress passed as a separate
     * Int.
     */
    fun showTrialSubscription(isTeamMember: Boolean, daysToExpire: Long, hoursToExpire: Long, minutesToExpire: Long, trialProgress: Int)

    fun showPremiumSubscription(hasSyncAccess: Boolean, daysToExpire: Long, hoursToExpire: Long, minutesToExpire: Long, trialProgress: Int)

    fun showStudentSubscription(student: Student)

    fun showTeacherSubscription(teacher: Teacher)

    fun showTeamOwnerSubscription(teamManager: TeamManager)

    fun showTeamMemberSubscription(teamMember: TeamMember)

    fun showTeamTrialTitle(title: String)

    fun showTeamTrialInfo()

    fun hideRestoreSubscription()

    fun hideManagerLayout()
}
