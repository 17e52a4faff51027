/*
 * Declares the contract between the account screen and its logic. The presenter takes user events
 * and service callbacks, and answers through UserProfileView, which adds dialogs and two-factor
 * steps to the plan methods it inherits from SubscriptionView. In UserProfileViewModel, attachView
 * must come before onViewCreated. Two-factor setup then runs onTwoFactorClicked,
 * onPasswordEntered, onTwoFactorMethodSelected and onTwoFactorCodeEntered, in that order.
 */
package com.server.auditor.ssh.client.fragments.userprofile

import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import com.server.auditor.ssh.client.contract.SubscriptionView

interface UserProfilePresenter {
    fun attachView(view: UserProfileView)

    fun onViewCreated()

    fun refresh()

    fun onServiceCallback(code: Int, bundle: Bundle)

    fun changeUsername(email: String, password: String)

    fun onPasswordEntered(password: String)

    fun onChangeUsernameClicked()

    fun onTwoFactorClicked()

    fun onBillingInfoChanged()

    fun onTwoFactorMethodSelected(method: String)

    fun onTwoFactorCodeEntered(code: String)

    interface UserProfileView : SubscriptionView {
        fun showProgressDialog(title: String)

        fun showTwoFactorSetup(method: String)

        fun showTwoFactorMethodPicker()

        fun showTwoFactorInfo(method: String)

        fun showTwoFactorError(message: String)

        fun showTwoFactorProgress()

        fun updateTwoFactorStatus()

        fun openTrialExpiredScreen()

        fun showChangeUsernameDialog(email: String, emailError: String?, passwordError: String?)

        fun logout()

        fun showPasswordDialog()

        fun showEmptyPasswordError()

        fun showPasswordError(errorMessage: String)

        fun hidePasswordProgress()

        fun showPasswordProgress()

        fun closePasswordDialog()

        fun onTwoFactorRequestFinished()

        fun onUsernameChanged()

        // This can return null, so callers must handle a view that has no host.
        fun getHostActivity(): LifecycleOwner?
    }
}
