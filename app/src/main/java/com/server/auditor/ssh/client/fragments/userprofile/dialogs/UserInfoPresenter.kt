/*
 * Builds the two-factor dialogs on the given activity and keeps at most one of them open: every
 * show first dismisses the previous dialog and drops its progress and error views. The code input
 * keeps its dialog open and forwards each OK press to the presenter. The presenter then answers
 * through setProgressVisible, showError or dismiss.
 */
package com.server.auditor.ssh.client.fragments.userprofile.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.fragments.userprofile.UserProfilePresenter

/** The two-factor dialogs: the method picker, the code input with its progress and error line, and the info. */
class UserInfoPresenter(private val activity: Activity) {

    /**
     * Receives the picked entry of the method array exactly as it is shown.
     */
    interface Callback {
        fun onSelected(method: String)
    }

    /**
     * Must be set before the OK button of the code input does anything.
     */
    private var presenter: UserProfilePresenter? = null
    private var dialog: AlertDialog? = null
    /**
     * Along with error, this is non-null only while a code input dialog is the open dialog.
     */
    private var progress: ProgressBar? = null
    private var error: TextView? = null

    fun setPresenter(presenter: UserProfilePresenter) {
        this.presenter = presenter
    }

    fun dismiss() {
        dialog?.dismiss()
        // Cleared so that a later showError opens its own dialog instead of writing to a view that
        // is gone.
        dialog = null
        progress = null
        error = null
    }

    fun setProgressVisible(visible: Boolean) {
        // Does nothing when no code input is open.
        progress?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun showMethodPicker(callback: Callback) {
        val methods = activity.resources.getStringArray(R.array.two_factor_methods)
        show(
            AlertDialog.Builder(activity).setTitle(R.string.two_factor_choose_method)
                .setItems(methods) { _, which -> callback.onSelected(methods[which]) }
        )
    }

    /** Asks for the code that the server sent; the dialog stays open until the presenter dismisses it. */
    fun showCodeInput(method: String) {
        val code = EditText(activity).apply { inputType = InputType.TYPE_CLASS_NUMBER }
        val progressBar = ProgressBar(activity).apply { visibility = View.GONE }
        val errorLine = TextView(activity).apply { setTextColor(activity.getColor(R.color.termius_red_accent)) }
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(code)
            addView(progressBar)
            addView(errorLine)
        }
        // The OK listener is null here and replaced after show, because a listener set on the
        // builder would close the dialog on every press.
        show(
            AlertDialog.Builder(activity).setTitle(activity.getString(R.string.two_factor_enter_code, method))
                .setView(layout).setPositiveButton(R.string.ok, null).setNegativeButton(R.string.cancel, null)
        )
        // Assigned only after show, because show calls dismiss, which would set them back to null.
        progress = progressBar
        error = errorLine
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            // Clears the last error before each try; the code is sent as typed, even when it is
            // empty.
            error?.text = ""
            presenter?.onTwoFactorCodeEntered(code.text.toString())
        }
    }

    fun showInfo(method: String) {
        show(
            AlertDialog.Builder(activity).setTitle(R.string.two_factor_title)
                .setMessage(activity.getString(R.string.two_factor_info, method))
                .setPositiveButton(R.string.ok, null)
        )
    }

    /** Shows the error in the code input, or in a dialog of its own when none is open. */
    fun showError(message: String) {
        setProgressVisible(false)
        val line = error
        // The error line exists only in the code input. When the picker or the info dialog is
        // open, or nothing is open, the error replaces it with a dialog of its own.
        if (dialog?.isShowing == true && line != null) {
            line.text = message
        } else {
            show(AlertDialog.Builder(activity).setTitle(R.string.two_factor_title).setMessage(message).setPositiveButton(R.string.ok, null))
        }
    }

    private fun show(builder: AlertDialog.Builder) {
        dismiss()
        dialog = builder.show()
    }
}
