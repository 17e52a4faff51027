/*
 * Both setup methods change the one wrapped builder and return it, so callers can keep chaining; a
 * later setTitle call replaces an earlier title.
 */
package com.server.auditor.ssh.client.utils.dialogs

import android.app.AlertDialog
import android.view.View
import com.server.auditor.ssh.client.R

/** Fills in the texts of the app's confirmation dialogs. */
class DialogBuilderHelper(private val builder: AlertDialog.Builder) {

    fun setupLogoutDialog(): AlertDialog.Builder =
        builder.setTitle(R.string.logout_dialog_title).setMessage(R.string.logout_dialog_message)

    fun setupReloadDialog(view: View): AlertDialog.Builder =
        builder.setTitle(R.string.reload_dialog_title).setView(view)
}
