/*
 * Drives the onboarding, change-password, cloud-import and unsynced-logout screens, plus the
 * trial-expired navigator, under Robolectric against the server object held by AppComponents. Each
 * form test fills two fields and presses the primary button through submit, then polls with
 * waitUntil, because the screens answer only after server calls finish off the main looper.
 * Assertions read both the screen and the server account or local entity store, so each test
 * checks the whole round trip. The shared submit helper needs every form screen to use the
 * first_field, second_field and primary_button ids.
 */
package com.server.auditor.ssh.client

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.server.auditor.ssh.client.app.AppComponents
import com.server.auditor.ssh.client.app.AppController
import com.server.auditor.ssh.client.app.changepassword.ChangePasswordActivity
import com.server.auditor.ssh.client.encryption.EncryptionUtil
import com.server.auditor.ssh.client.fragments.userprofile.UserProfileActivity
import com.server.auditor.ssh.client.iaas.base.CloudServersActivity
import com.server.auditor.ssh.client.navigation.TrialExpiredActivity
import com.server.auditor.ssh.client.navigation.TrialExpiredNavigator
import com.server.auditor.ssh.client.onboarding.OnboardingActivity
import com.server.auditor.ssh.client.settings.UnsyncedLogoutActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileTargetScreensTest {

    /**
     * A getter, not a stored value, so each access fetches the current AppComponents instance.
     */
    private val components get() = AppComponents.getInstance()

    @Test
    fun onboardingSignsUpANewEmailThenRefusesAWrongPassword() {
        // Started with a feature extra, the form shows that feature's message; submitting a new
        // email signs it up, and the screen finishes once authorized.
        val first = start<OnboardingActivity>(Intent().putExtra(OnboardingActivity.EXTRA_FEATURE, 108))
        assertEquals(first.getString(R.string.onboarding_feature_aws), text(first, R.id.form_message))
        submit(first, EMAIL, "secret")
        waitUntil { first.isFinishing }
        assertTrue(AppController.getInstance().isAuthorized())

        // Dropping the stored api_key leaves the device unauthorized, so the second attempt starts
        // signed out and the wrong password must keep it that way.
        AppController.getInstance().preferences.edit().remove("api_key").apply()
        val second = start<OnboardingActivity>(Intent())
        submit(second, EMAIL, "wrong")
        waitUntil { text(second, R.id.form_error).isNotEmpty() }
        assertEquals("Wrong email or password", text(second, R.id.form_error))
        assertFalse(AppController.getInstance().isAuthorized())
    }

    @Test
    fun changePasswordChecksTheCurrentOneThenSetsTheNewAndMarksEntitiesForUpload() {
        signIn(EMAIL, "secret")
        components.entityDb.insert("host", "web")
        // Rewrites the stored entities through replaceAll before the change; the last assertion
        // then needs every entity to await upload after the new password is set.
        components.entityDb.replaceAll(components.entityDb.getAll())
        val activity = start<ChangePasswordActivity>(Intent())

        // A wrong current password puts the error on the first field and leaves the screen open.
        submit(activity, "wrong", "fresh")
        val current = activity.findViewById<EditText>(R.id.first_field)
        waitUntil { current.error != null }
        assertEquals("Wrong password", current.error.toString())

        submit(activity, "secret", "fresh")
        waitUntil { activity.isFinishing }
        // The server account stores the SHA-256 of the new password, the same hash that signIn
        // sends for login.
        assertEquals(EncryptionUtil.getSHA256("fresh"), components.server.accounts.getValue(EMAIL).passwordHash)
        assertTrue(components.entityDb.getAll().all { it.awaitingUpload })
    }

    @Test
    fun cloudImportAddsTheRegisteredServersAsHostsAndRefusesUnknownCredentials() {
        // Registers the accepted credentials per provider: the test expects AWS to take both
        // fields joined by a colon, so key and secret match key:secret, while DIGITAL_OCEAN takes
        // the token with an empty second field.
        components.cloudServers.register("AWS", "key:secret", listOf("web-1", "web-2"))
        components.cloudServers.register("DIGITAL_OCEAN", "token", listOf("droplet"))
        val aws = start<CloudServersActivity>(Intent("action_aws"))
        submit(aws, "key", "wrong")
        waitUntil { text(aws, R.id.form_error).isNotEmpty() }
        assertEquals(aws.getString(R.string.cloud_credentials_refused), text(aws, R.id.form_error))
        submit(aws, "key", "secret")
        waitUntil { aws.isFinishing }
        // Two registered servers give the text 2 hosts imported, returned in the result intent's
        // message extra.
        assertEquals("2 hosts imported", shadowOf(aws).resultIntent.getStringExtra("message"))

        val digitalOcean = start<CloudServersActivity>(Intent("action_do"))
        submit(digitalOcean, "token", "")
        waitUntil { digitalOcean.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(digitalOcean).resultCode)
        // Hosts keep the registration order across both imports, web-1 and web-2 from AWS and then
        // droplet, and every entity waits for upload.
        assertEquals(listOf("web-1", "web-2", "droplet"), components.entityDb.getAll("host").map { it.title })
        assertTrue(components.entityDb.getAll().all { it.awaitingUpload })
    }

    @Test
    fun unsyncedLogoutSyncsNowOrLogsOutToTheStartScreen() {
        signIn(EMAIL, "secret")
        components.entityDb.insert("host", "web")
        // Both screens get the same intent, asking for the logout-from-profile variant.
        val intent = Intent().putExtra(UnsyncedLogoutActivity.EXTRA_LOGOUT_TYPE, UnsyncedLogoutActivity.LOGOUT_FROM_PROFILE)
        val sync = start<UnsyncedLogoutActivity>(intent)
        // The primary button sets scrollToTop in the result right away; the pending host then
        // reaches the server account.
        sync.findViewById<Button>(R.id.primary_button).performClick()
        assertTrue(shadowOf(sync).resultIntent.getBooleanExtra("scrollToTop", false))
        waitUntil { components.server.accounts.getValue(EMAIL).entities.isNotEmpty() }

        val logout = start<UnsyncedLogoutActivity>(intent)
        // The secondary button logs out without syncing: the device becomes unauthorized, the
        // local store is emptied and the profile screen opens next.
        logout.findViewById<Button>(R.id.secondary_button).performClick()
        waitUntil { logout.isFinishing }
        assertFalse(AppController.getInstance().isAuthorized())
        assertTrue(components.entityDb.getAll().isEmpty())
        assertEquals(UserProfileActivity::class.java.name, shadowOf(logout).nextStartedActivity.component!!.className)
    }

    @Test
    fun trialExpiredScreenOpensOncePerExpiry() {
        val activity = start<OnboardingActivity>(Intent())
        val preferences = AppController.getInstance().preferences
        // openIfNeeded returns true and starts TrialExpiredActivity the first time, then false on
        // a second call with the same preferences, so the screen opens once per expiry.
        assertTrue(TrialExpiredNavigator.openIfNeeded(activity, preferences))
        assertEquals(TrialExpiredActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertFalse(TrialExpiredNavigator.openIfNeeded(activity, preferences))
    }

    /**
     * Runs the activity through create, start and resume with setup before returning it.
     */
    private inline fun <reified T : Activity> start(intent: Intent): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun submit(activity: Activity, first: String, second: String) {
        activity.findViewById<EditText>(R.id.first_field).setText(first)
        activity.findViewById<EditText>(R.id.second_field).setText(second)
        activity.findViewById<Button>(R.id.primary_button).performClick()
    }

    private companion object {
        const val EMAIL = "ann@example.com"
    }
}
