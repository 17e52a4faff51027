/*
 * Answers synchronously, through the callback, whether the active network is connected; with no
 * active network the answer is false.
 */
package com.server.auditor.ssh.client.utils

import android.content.Context
import android.net.ConnectivityManager
import com.server.auditor.ssh.client.app.TermiusApplication

object NetworkStateChecker {
    /** Tells the callback whether the device is online. */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun check(callback: (Boolean) -> Unit) {
        val context = TermiusApplication.getAppContext()
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        callback(manager.activeNetworkInfo?.isConnected == true)
    }
}
