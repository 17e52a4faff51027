/*
 * Keeps the last dialog shown: show opens a non-cancelable dialog with the stored message, and
 * dismiss closes it and clears the reference.
 */
package com.server.auditor.ssh.client.utils.dialogs

import android.app.ProgressDialog
import android.content.Context

/** A modal progress dialog with the given message. */
@Suppress("DEPRECATION")
class ProgressDialogHelper(private val message: String) {

    private var dialog: ProgressDialog? = null

    fun show(context: Context) {
        dialog = ProgressDialog(context).apply {
            setMessage(message)
            setCancelable(false)
            show()
        }
    }

    fun dismiss() {
        dialog?.dismiss()
        dialog = null
    }
}
