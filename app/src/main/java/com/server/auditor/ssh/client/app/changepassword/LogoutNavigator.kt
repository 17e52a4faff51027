/*
 * Restarts the app at its launch screen, clearing the back stack with NEW_TASK and CLEAR_TASK;
 * nothing happens if the package manager returns no launch intent.
 */
package com.server.auditor.ssh.client.app.changepassword

import android.app.Activity
import android.content.Intent

object LogoutNavigator {
    /** Opens the launcher screen as a new task. */
    @JvmStatic
    fun openStartScreen(activity: Activity) {
        val intent = activity.packageManager.getLaunchIntentForPackage(activity.packageName) ?: return
        activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }
}
