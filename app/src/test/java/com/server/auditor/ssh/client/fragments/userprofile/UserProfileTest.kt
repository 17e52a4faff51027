/*
 * Checks UserProfileActivity's plan section, sync and reload, logout, username change, billing,
 * imports and account link, for both signed-out and signed-in users. setPlan writes the plan onto
 * the server account. openWithProfile drops the cached user_profile and waits for the fresh one,
 * so each opening shows the plan just set. Server-side flows are awaited with waitUntil, and
 * results are read from views, dialogs, toasts, snackbars and the server account.
 */
package com.server.auditor.ssh.client.fragments.userprofile

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppComponents
import com.server.auditor.ssh.client.app.AppController
import com.server.auditor.ssh.client.iaas.base.CloudServersActivity
import com.server.auditor.ssh.client.navigation.TrialExpiredActivity
import com.server.auditor.ssh.client.onboarding.OnboardingActivity
import com.server.auditor.ssh.client.settings.UnsyncedLogoutActivity
import com.server.auditor.ssh.client.signIn
import com.server.auditor.ssh.client.waitUntil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import server.StubServer

@RunWith(RobolectricTestRunner::class)
class UserProfileTest {

    private val components get() = AppComponents.getInstance()

    @Test
    fun signedOutShowsTheFreePlanWithPricesAndSendsEachEntryToOnboarding() {
        // Signed out, the screen shows the free plan and prices; the sync, reload and import
        // entries each open onboarding with their own feature extra.
        val activity = open()
        assertEquals("Free", text(activity, R.id.premium_title))
        assertEquals("No sync yet", text(activity, R.id.syncTimeTextView))
        assertEquals("$9.99", text(activity, R.id.monthly_price_value_title))
        assertEquals("Save 17% with the yearly plan", text(activity, R.id.save_title))
        for ((view, feature) in listOf(R.id.syncLinLay to 105, R.id.reloadButton to 105, R.id.importDigitalOceanLinLay to 114)) {
            activity.findViewById<View>(view).performClick()
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(OnboardingActivity::class.java.name, started.component!!.className)
            assertEquals(feature, started.getIntExtra(OnboardingActivity.EXTRA_FEATURE, 0))
        }
    }

    @Test
    fun eachPlanShowsItsSection() {
        val account = signedIn()
        // Team plans take the team name Ops from this account.
        account.team = StubServer.Team(5, "Ops").apply { members[EMAIL] = "Owner" }
        // Each row holds a plan, the seconds left, and the expected title and day texts joined by
        // |. The extra minute keeps the time left above the whole count while the screen loads,
        // and under a day the text counts hours.
        val plans = listOf(
            Triple("trial", 3 * DAY + 60, "Premium trial|3 days left"),
            Triple("premium", 40 * DAY + 60, "Premium|40 days left"),
            Triple("student", 9 * DAY, "Student plan|Your student plan is active."),
            Triple("teacher", -DAY, "Teacher plan|Your teacher plan has expired"),
            Triple("team_member", 5 * 3600L + 60, "Ops team|5 hours left"),
        )
        for ((plan, secondsLeft, texts) in plans) {
            setPlan(account, plan, secondsLeft)
            val activity = openWithProfile()
            assertEquals(texts, text(activity, R.id.premium_title) + "|" + text(activity, R.id.textViewToday))
        }
        setPlan(account, "trial", 3 * DAY + 60)
        // Progress 23 matches the share left of the plan period: (3 days + 60 s) of (13 days + 60
        // s) is about 23 %.
        assertEquals(23, openWithProfile().findViewById<ProgressBar>(R.id.progressBarSubscript).progress)

        // A team owner sees the manager line with their email; a team trial shows its own title
        // and the trial info layout.
        setPlan(account, "team_owner", DAY)
        assertEquals("You manage this team as $EMAIL", text(openWithProfile(), R.id.manager_of_team_info))
        setPlan(account, "team_trial", DAY)
        val teamTrial = openWithProfile()
        assertEquals("Ops team trial", text(teamTrial, R.id.premium_title))
        assertEquals(View.VISIBLE, teamTrial.findViewById<View>(R.id.team_trial_info_layout).visibility)
    }

    @Test
    fun expiredPlansOpenTheTrialExpiredScreenOnceAndNoProfileShowsLoading() {
        val account = signedIn()
        // A trial that ended a minute ago shows Expired and opens the trial-expired screen.
        setPlan(account, "trial", -60)
        val trial = openWithProfile()
        assertEquals("Expired", text(trial, R.id.textViewToday))
        assertEquals(TrialExpiredActivity::class.java.name, shadowOf(trial).nextStartedActivity.component!!.className)

        setPlan(account, "team_member", -DAY)
        // An expired team member plan opens it too, but only once: the next opening starts
        // nothing.
        assertEquals(TrialExpiredActivity::class.java.name, shadowOf(openWithProfile()).nextStartedActivity.component!!.className)
        assertNull(shadowOf(openWithProfile()).nextStartedActivity)

        // With no cached profile and the server offline, the progress bar stays indeterminate.
        AppController.getInstance().preferences.edit().remove("user_profile").apply()
        components.server.online = false
        assertTrue(open().findViewById<ProgressBar>(R.id.progressBarSubscript).isIndeterminate)
    }

    @Test
    fun syncNowThenReloadWithKeysAndPasswords() {
        setPlan(signedIn(), "premium", DAY)
        val activity = openWithProfile()
        components.entityDb.insert("host", "web")
        val states = ArrayList<Boolean>()
        // observeForever records every syncInProgress value, so the wait below sees a true
        // followed by a final false, meaning a sync started and ended.
        AppController.getInstance().syncInProgress.observeForever { states.add(it) }

        activity.findViewById<View>(R.id.syncLinLay).performClick()
        waitUntil { states.lastOrNull() == false && states.contains(true) }
        assertTrue(text(activity, R.id.syncTimeTextView).startsWith("Last sync: "))
        assertEquals(setOf("host/1"), components.server.accounts.getValue(EMAIL).entities.keys)

        // Cancelling the reload dialog must leave both reload and sync enabled again.
        activity.findViewById<View>(R.id.reloadButton).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { activity.findViewById<View>(R.id.reloadButton).isEnabled && activity.findViewById<View>(R.id.syncLinLay).isEnabled }

        activity.findViewById<View>(R.id.reloadButton).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Checking the dialog's checkbox before confirming turns on use_sync_keys_and_passwords in
        // the server settings.
        dialog.findViewById<CheckBox>(R.id.checkbox).isChecked = true
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { components.server.accounts.getValue(EMAIL).settings.optBoolean("use_sync_keys_and_passwords") }
    }

    @Test
    fun logoutConfirmsThenEndsOnTheStartScreenOrGoesToTheUnsyncedScreen() {
        setPlan(signedIn(), "premium", DAY)
        // A host that has not been synced sends logout to the unsynced screen instead of asking.
        components.entityDb.insert("host", "web")
        val unsynced = openWithProfile()
        unsynced.findViewById<View>(R.id.buttonLogout).performClick()
        assertEquals(UnsyncedLogoutActivity::class.java.name, shadowOf(unsynced).nextStartedActivity.component!!.className)

        // With the local store emptied, logout asks for confirmation, then signs out and reopens
        // the profile screen.
        components.entityDb.replaceAll(emptyList())
        val activity = openWithProfile()
        activity.findViewById<View>(R.id.buttonLogout).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { activity.isFinishing }
        assertFalse(AppController.getInstance().isAuthorized())
        assertEquals(UserProfileActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun verifyEmailAndChangeUsername() {
        setPlan(signedIn(), "premium", DAY)
        components.server.handle("POST", "/api/v1/login", null, JSONObject().put("username", "taken@example.com").put("password", "x").toString())
        val activity = openWithProfile()
        // Confirming the verify-email dialog sends a mail to the account.
        activity.findViewById<View>(R.id.verifyEmailLayout).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { components.server.outbox.any { it.first == EMAIL } }

        activity.findViewById<View>(R.id.buttonChangeUsername).performClick()
        // Format and empty-password errors appear right after the click. The taken-email error
        // comes from the server, so the test waits for the dialog to show again.
        assertEquals("Incorrect email format", submitUsername("not-an-email", PASSWORD, R.id.emailEditTextDialog))
        assertEquals("Enter your password", submitUsername("new@example.com", "", R.id.passwordEditTextDialog))
        submitUsername("taken@example.com", PASSWORD, R.id.emailEditTextDialog)
        waitUntil { ShadowAlertDialog.getLatestAlertDialog().isShowing }
        val email = ShadowAlertDialog.getLatestAlertDialog().findViewById<TextView>(R.id.emailEditTextDialog)
        assertEquals("This email is already taken", email.error.toString())
        // A free address changes the username, shown by a toast and by the stored api key.
        submitUsername("new@example.com", PASSWORD, R.id.emailEditTextDialog)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Username changed" }
        assertEquals("new@example.com", AppController.getInstance().getApiKey()!!.username)
    }

    @Test
    fun billingAnswersUnpaidImportsReturnTheirMessageAndTheAccountLinkShowsTheAddress() {
        setPlan(signedIn(), "premium", DAY)
        val activity = openWithProfile()
        // Restoring with no purchase shows No subscription found in a snackbar.
        activity.findViewById<View>(R.id.restore_subscription).performClick()
        waitUntil { activity.findViewById<TextView>(R.id.snackbar_text)?.text == "No subscription found" }

        activity.findViewById<View>(R.id.importAWSLinLay).performClick()
        val import = shadowOf(activity).nextStartedActivity
        assertEquals(CloudServersActivity::class.java.name, import.component!!.className)
        assertEquals("action_aws", import.action)
        // The import screen's result message is shown in a snackbar once the result comes back.
        shadowOf(activity).receiveResult(import, Activity.RESULT_OK, Intent().putExtra("message", "2 hosts imported"))
        waitUntil { activity.findViewById<TextView>(R.id.snackbar_text)?.text == "2 hosts imported" }

        activity.findViewById<View>(R.id.link_to_account).performClick()
        // The account link dialog shows the account page address with the user's email as a query
        // parameter.
        val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertEquals("https://account.service.example/?email=$EMAIL", message)
    }

    /**
     * Fills both fields of the latest dialog and confirms. Returns the error on errorField read
     * straight after the click, or null when none is set yet.
     */
    private fun submitUsername(email: String, password: String, errorField: Int): String? {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<TextView>(R.id.emailEditTextDialog).text = email
        dialog.findViewById<TextView>(R.id.passwordEditTextDialog).text = password
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return dialog.findViewById<TextView>(errorField).error?.toString()
    }

    private fun signedIn(): StubServer.Account {
        signIn(EMAIL, PASSWORD)
        return components.server.accounts.getValue(EMAIL)
    }

    /**
     * The plan began ten days ago and ends secondsLeft from now, so a negative value makes it
     * already expired; sync access is always turned on.
     */
    private fun setPlan(account: StubServer.Account, plan: String, secondsLeft: Long) {
        val now = System.currentTimeMillis() / 1000L
        account.planType = plan
        account.planValidFrom = now - 10 * DAY
        account.planValidUntil = now + secondsLeft
        account.syncAccess = true
    }

    /**
     * Returns as soon as setup is done, without waiting for the profile fetch.
     */
    private fun open(): UserProfileActivity = Robolectric.buildActivity(UserProfileActivity::class.java).setup().get()

    /** Opens the screen once the profile it fetches on resume is stored. */
    private fun openWithProfile(): UserProfileActivity {
        // Removing the cached profile first makes the wait below end only when the fetch for this
        // opening has stored it.
        AppController.getInstance().preferences.edit().remove("user_profile").apply()
        val activity = open()
        waitUntil { AppController.getInstance().getUserProfile() != null }
        return activity
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private companion object {
        const val EMAIL = "ann@example.com"
        const val PASSWORD = "secret"
        const val DAY = 86400L
    }
}
