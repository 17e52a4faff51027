package com.server.auditor.ssh.client.fragments.userprofile.dialogs

import android.app.Activity
import com.server.auditor.ssh.client.fragments.userprofile.UserProfilePresenter

class UserInfoPresenter(private val activity: Activity) {

    interface Callback {
        fun onSelected(subscriptionType: String)
    }

    private var presenter: UserProfilePresenter? = null

    fun setPresenter(presenter: UserProfilePresenter) {
        this.presenter = presenter
    }

    fun dismiss() = Unit

    fun setProgressVisible(visible: Boolean) = Unit

    fun showCodeInput(subscriptionType: String) = Unit

    fun showMethodPicker(callback: Callback) = Unit

    fun showInfo(subscriptionType: String) = Unit

    fun showError(message: String) = Unit
}
