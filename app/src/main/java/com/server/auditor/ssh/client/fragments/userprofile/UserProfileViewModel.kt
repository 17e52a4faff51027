/*
 * Drives the account screen: it turns the stored profile into one plan view, and runs the username
 * change and the two-factor setup as viewModelScope coroutines against the server client. Every
 * result reaches the attached view through null-safe calls, so a result that arrives with no view
 * attached is dropped. The two-factor steps share state. The password check stores a security
 * token, which the setup request sends, and a successful setup records the method, which a
 * verified code saves to preferences together with the enabled flag.
 */
package com.server.auditor.ssh.client.fragments.userprofile

import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppComponents
import com.server.auditor.ssh.client.app.AppController
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.encryption.EncryptionUtil
import com.server.auditor.ssh.client.models.Student
import com.server.auditor.ssh.client.models.Teacher
import com.server.auditor.ssh.client.models.TeamManager
import com.server.auditor.ssh.client.models.TeamMember
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper
import com.server.auditor.ssh.client.synchronization.api.ServerClient
import java.io.IOException
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The account screen's logic: the plan section from the stored profile, and the account changes. */
class UserProfileViewModel : ViewModel(), UserProfilePresenter {

    private val controller = AppController.getInstance()
    private val components = AppComponents.getInstance()
    /**
     * Set only by attachView; refresh returns at once while it is null.
     */
    private var view: UserProfilePresenter.UserProfileView? = null
    /**
     * Empty until onPasswordEntered succeeds; onTwoFactorMethodSelected sends whatever it holds at
     * that moment.
     */
    private var securityToken = ""
    /**
     * Holds the method of the last successful setup; onTwoFactorCodeEntered saves it along with
     * the enabled flag.
     */
    private var twoFactorMethod = ""

    override fun attachView(view: UserProfilePresenter.UserProfileView) {
        this.view = view
    }

    override fun onViewCreated() = refresh()

    override fun onBillingInfoChanged() = refresh()

    /** Shows the plan that the stored profile holds: exactly one plan view. */
    override fun refresh() {
        val view = view ?: return
        if (!controller.isAuthorized()) {
            view.showFreePlan()
            view.hideManagerLayout()
            return
        }
        // With no stored profile yet, only the loading state is shown.
        val profile = controller.getUserProfile() ?: return view.showSubscriptionLoading()
        val plan = profile.getString("plan_type")
        val validUntil = profile.getLong("valid_until")
        // Whole seconds until expiry, counted from valid_until in epoch seconds; the value is
        // negative once the plan has expired.
        val secondsLeft = validUntil - System.currentTimeMillis() / 1000L
        // floorDiv rounds down, so 90061 s gives 1 day, 1 h and 1 min, while -100 s gives days =
        // -1, which opens the expired screen for trials. Hours and minutes use %, so after expiry
        // they come out as zero or negative.
        val days = Math.floorDiv(secondsLeft, SECONDS_A_DAY)
        val hours = secondsLeft % SECONDS_A_DAY / 3600
        val minutes = secondsLeft % 3600 / 60
        val period = validUntil - profile.getLong("valid_from")
        // The percent of the valid_from to valid_until period still left: 15 days left of 30 gives
        // 50. It is clamped to 0..100, and it is 0 when the period is not positive, which also
        // avoids dividing by zero.
        val progress = if (period > 0) (secondsLeft * 100 / period).coerceIn(0, 100).toInt() else 0
        val syncAccess = profile.getBoolean("sync_access")
        val teamName = profile.getString("team_name")
        // Each known plan_type picks one plan view, and an unknown one falls back to the free
        // plan. Team members get the total remaining hours (secondsLeft / 3600), not the hours
        // left over after whole days.
        when (plan) {
            "trial", "team_trial" -> {
                view.showTrialSubscription(plan == "team_trial", days, hours, minutes, progress)
                if (plan == "team_trial") {
                    view.showTeamTrialTitle(teamName)
                    view.showTeamTrialInfo()
                }
                if (days < 0) view.openTrialExpiredScreen()
            }
            "premium" -> {
                view.showPremiumSubscription(syncAccess, days, hours, minutes, progress)
                // Restore only brings back store purchases; this plan was not bought in the store.
                if (syncAccess && components.storeBilling.purchasedSku.isEmpty()) view.hideRestoreSubscription()
            }
            "student" -> view.showStudentSubscription(Student(days, syncAccess))
            "teacher" -> view.showTeacherSubscription(Teacher(days, syncAccess))
            "team_owner" -> view.showTeamOwnerSubscription(TeamManager(teamName, profile.getString("owner_name"), days))
            "team_member" -> view.showTeamMemberSubscription(TeamMember(teamName, days, secondsLeft / 3600, progress, syncAccess))
            else -> view.showFreePlan()
        }
        // Only plans whose names start with "team" keep the manager layout: team_trial, team_owner
        // and team_member.
        if (!plan.startsWith("team")) view.hideManagerLayout()
    }

    override fun onServiceCallback(code: Int, bundle: Bundle) {
        when (code) {
            // A profile update runs refresh again and a finished logout tells the view to log out;
            // other codes are ignored.
            SyncServiceHelper.USER_PROFILE_UPDATED -> refresh()
            SyncServiceHelper.LOGOUT_FINISHED -> view?.logout()
        }
    }

    override fun onChangeUsernameClicked() {
        // Prefills the dialog with the stored username, or with an empty string when no ApiKey is
        // stored, and shows no errors.
        view?.showChangeUsernameDialog(controller.getApiKey()?.username.orEmpty(), null, null)
    }

    /** Sends the new email with the password's hash; a refusal shows the dialog again with the server's errors. */
    override fun changeUsername(email: String, password: String) {
        // The server gets the SHA-256 hex of the password, as in the other password requests here.
        val body = JSONObject().put("email", email).put("password", EncryptionUtil.getSHA256(password))
        viewModelScope.launch {
            val response = try {
                components.serverClient.call("POST", "/api/v1/account/username", body)
            } catch (e: IOException) {
                // A network failure reopens the dialog with the typed email and shows the network
                // message as the email error.
                return@launch view?.showChangeUsernameDialog(email, getString(R.string.network_error_message), null) ?: Unit
            }
            if (!response.isSuccessful) {
                // Takes the first server message for each field; a field the server does not
                // mention shows no error.
                val emailError = response.body.optJSONArray("email")?.optString(0)
                val passwordError = response.body.optJSONArray("password")?.optString(0)
                return@launch view?.showChangeUsernameDialog(email, emailError, passwordError) ?: Unit
            }
            // Without a stored ApiKey the change is not saved locally and the view is not told.
            val apiKey = components.apiKeyRepository.getApiKey() ?: return@launch
            apiKey.username = email
            components.apiKeyRepository.saveApiKey(apiKey)
            components.syncServiceHelper.getUserProfile()
            view?.onUsernameChanged()
        }
    }

    override fun onTwoFactorClicked() {
        view?.showPasswordDialog()
    }

    /**
     * Checks the password with the server (a security token for the setup). With two-factor off
     * the method picker follows; with it on, the info on the method in use.
     */
    override fun onPasswordEntered(password: String) {
        // An empty password never reaches the server.
        if (password.isEmpty()) return view?.showEmptyPasswordError() ?: Unit
        view?.showPasswordProgress()
        viewModelScope.launch {
            val response = request("POST", "/api/v1/security-token", JSONObject().put("password", EncryptionUtil.getSHA256(password)))
            view?.hidePasswordProgress()
            // A null response means an IOException. The first server message on the password field
            // is shown if there is one, otherwise errorText.
            if (response?.isSuccessful != true) {
                return@launch view?.showPasswordError(response?.body?.optJSONArray("password")?.optString(0) ?: errorText(response)) ?: Unit
            }
            // Kept for the setup request in onTwoFactorMethodSelected.
            securityToken = response.body.getString("security_token")
            view?.closePasswordDialog()
            val preferences = controller.preferences
            // The local flag decides the branch, and in this class only a verified code sets it.
            if (preferences.getBoolean("settings_two_factor_enabled", false)) {
                view?.showTwoFactorInfo(preferences.getString("two_factor_method", "").orEmpty())
            } else {
                view?.showProgressDialog(getString(R.string.two_factor_progress))
                view?.showTwoFactorMethodPicker()
            }
        }
    }

    /** Asks the server to set up the method; it sends a one-time code, which the code input takes. */
    override fun onTwoFactorMethodSelected(method: String) {
        view?.showProgressDialog(getString(R.string.two_factor_progress))
        viewModelScope.launch {
            val body = JSONObject().put("method", method).put("security_token", securityToken)
            val response = request("POST", "/api/v1/2fa/setup", body)
            if (response?.isSuccessful == true) {
                twoFactorMethod = method
                view?.showTwoFactorSetup(method)
            } else {
                view?.onTwoFactorRequestFinished()
                view?.showTwoFactorError(errorText(response))
            }
        }
    }

    /** A right code turns two-factor on; a wrong one shows the server's error in the dialog. */
    override fun onTwoFactorCodeEntered(code: String) {
        view?.showTwoFactorProgress()
        viewModelScope.launch {
            // Only the code is sent; the security token goes only with the setup request.
            val response = request("POST", "/api/v1/2fa/verify", JSONObject().put("code", code))
            if (response?.isSuccessful != true) {
                // Shows the server's first message on the code field, otherwise errorText, and
                // saves nothing.
                return@launch view?.showTwoFactorError(response?.body?.optJSONArray("code")?.optString(0) ?: errorText(response)) ?: Unit
            }
            // After this, onPasswordEntered takes the info branch instead of the method picker.
            controller.preferences.edit().putBoolean("settings_two_factor_enabled", true)
                .putString("two_factor_method", twoFactorMethod).apply()
            view?.updateTwoFactorStatus()
            view?.onTwoFactorRequestFinished()
        }
    }

    /**
     * Turns an IOException into null, which callers treat as a network failure; any other
     * exception propagates.
     */
    private suspend fun request(method: String, path: String, body: JSONObject): ServerClient.Response? = try {
        components.serverClient.call(method, path, body)
    } catch (e: IOException) {
        null
    }

    /**
     * Uses the response message if it is not empty. Otherwise, and for a null response, it uses
     * the network error text.
     */
    private fun errorText(response: ServerClient.Response?): String =
        response?.message()?.takeIf { it.isNotEmpty() } ?: getString(R.string.network_error_message)

    private fun getString(res: Int): String = TermiusApplication.getAppContext().getString(res)

    private companion object {
        const val SECONDS_A_DAY = 86400L
    }
}
