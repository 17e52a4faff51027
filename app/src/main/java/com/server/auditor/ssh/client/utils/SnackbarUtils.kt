/*
 * Builds Snackbars on the given view from either a string resource id or a CharSequence;
 * @JvmStatic lets Java callers use both as static methods.
 */
package com.server.auditor.ssh.client.utils

import android.app.Activity
import android.view.View
import com.google.android.material.snackbar.Snackbar

object SnackbarUtils {
    @JvmStatic
    fun make(activity: Activity?, view: View, textRes: Int, duration: Int): Snackbar =
        Snackbar.make(view, textRes, duration)

    @JvmStatic
    fun makeWithText(activity: Activity?, view: View, text: CharSequence, duration: Int): Snackbar =
        Snackbar.make(view, text, duration)
}
