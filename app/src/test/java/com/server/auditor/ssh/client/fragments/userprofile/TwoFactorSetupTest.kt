/*
 * Walks the two-factor setup from the profile screen's 2FA item: a password dialog, then a method
 * list, then a code dialog, each found as the latest AlertDialog. The code comes from the server
 * outbox, a list of recipient and body pairs. The final state is read from the status text and the
 * server account. The second test checks that an offline server leaves the network error on the
 * password field and the local two-factor flag off.
 */
package com.server.auditor.ssh.client.fragments.userprofile

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppComponents
import com.server.auditor.ssh.client.app.AppController
import com.server.auditor.ssh.client.signIn
import com.server.auditor.ssh.client.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class TwoFactorSetupTest {

    private val server get() = AppComponents.getInstance().server

    @Test
    fun passwordThenMethodThenTheSentCodeEnablesTwoFactorAndTheNextClickShowsTheInfo() {
        signIn(EMAIL, PASSWORD)
        val activity = Robolectric.buildActivity(UserProfileActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.user_2fa_status)
        activity.findViewById<View>(R.id.user_2fa_layout_item).performClick()
        val passwordDialog = ShadowAlertDialog.getLatestAlertDialog()
        val password = passwordDialog.findViewById<TextView>(R.id.editTextRequestPasswordDialog)

        // An empty password is rejected synchronously on the field; a wrong one gets its error
        // only after the server answers.
        confirm(passwordDialog, password, "")
        assertEquals("The password can't be empty", password.error.toString())
        confirm(passwordDialog, password, "wrong")
        waitUntil { password.error?.toString() == "Wrong password" }

        confirm(passwordDialog, password, PASSWORD)
        // A correct password replaces the dialog; item 0 of the method list picks the method whose
        // code dialog asks for the code sent by Email.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() !== passwordDialog }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        waitUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "Enter the code sent by Email" }
        val codeDialog = ShadowAlertDialog.getLatestAlertDialog()
        // The custom view's first child holds the code field at index 0 and the error text at
        // index 2.
        val content = codeDialog.findViewById<ViewGroup>(android.R.id.custom).getChildAt(0) as ViewGroup
        val code = content.getChildAt(0) as EditText
        val error = content.getChildAt(2) as TextView

        // A wrong code shows the error inside the dialog and leaves the status Disabled.
        code.setText("0")
        codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { error.text.toString() == "Wrong code" }
        assertEquals("Disabled", status.text.toString())

        // The code is the last six characters of the latest mail sent to the account.
        code.setText(server.outbox.last { it.first == EMAIL }.second.takeLast(6))
        codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { status.text.toString() == "Enabled" }
        assertFalse(codeDialog.isShowing)
        assertEquals("Email", server.accounts.getValue(EMAIL).twoFactorMethod)

        // The second click reuses the first password dialog and field; the newest dialog then
        // shows the info text instead of the method list.
        activity.findViewById<View>(R.id.user_2fa_layout_item).performClick()
        confirm(passwordDialog, password, PASSWORD)
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() !== passwordDialog }
        val info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertEquals("Two-factor authentication is on, with codes by Email.", info)
    }

    @Test
    fun unreachableServerShowsTheNetworkErrorOnThePassword() {
        signIn(EMAIL, PASSWORD)
        server.online = false
        val activity = Robolectric.buildActivity(UserProfileActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.user_2fa_layout_item).performClick()
        val passwordDialog = ShadowAlertDialog.getLatestAlertDialog()
        val password = passwordDialog.findViewById<TextView>(R.id.editTextRequestPasswordDialog)

        confirm(passwordDialog, password, PASSWORD)

        waitUntil { password.error != null }
        assertEquals(activity.getString(R.string.network_error_message), password.error.toString())
        // settings_two_factor_enabled stays false in preferences when the password check fails.
        assertFalse(AppController.getInstance().preferences.getBoolean("settings_two_factor_enabled", false))
    }

    private fun confirm(dialog: AlertDialog, field: TextView, password: String) {
        field.text = password
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private companion object {
        const val EMAIL = "ann@example.com"
        const val PASSWORD = "secret"
    }
}
