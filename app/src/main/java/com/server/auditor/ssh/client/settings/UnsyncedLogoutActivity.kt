/*
 * Shows a form that offers two ways out of unsynced changes. Sync now starts a full sync and
 * closes at once with RESULT_OK and scrollToTop. Logout registers this activity as a listener,
 * starts the logout, and opens the start screen once LOGOUT_FINISHED arrives.
 */
package com.server.auditor.ssh.client.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppComponents
import com.server.auditor.ssh.client.app.changepassword.LogoutNavigator
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper
import com.server.auditor.ssh.client.synchronization.handleresponse.SyncCallbackResultReceiver

/** Warns that local changes are not synced: sync them now, or log out anyway. */
class UnsyncedLogoutActivity : AppCompatActivity(), SyncCallbackResultReceiver {

    /**
     * The shared helper; this activity must unregister from it, which both onServiceCallback and
     * onDestroy do.
     */
    private val syncServiceHelper = AppComponents.getInstance().syncServiceHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_layout)
        setTitle(R.string.unsynced_logout_title)
        findViewById<TextView>(R.id.form_message).setText(R.string.unsynced_logout_message)
        val syncNow = findViewById<Button>(R.id.primary_button)
        val logout = findViewById<Button>(R.id.secondary_button)
        syncNow.setText(R.string.sync_now)
        syncNow.setOnClickListener {
            syncServiceHelper.startFullSync()
            setResult(RESULT_OK, Intent().putExtra("scrollToTop", true))
            finish()
        }
        logout.visibility = View.VISIBLE
        logout.setText(R.string.logout_anyway)
        logout.setOnClickListener {
            // Disabled so a second tap can't start another logout while one is running.
            logout.isEnabled = false
            // Listens before the start so the finish can't be missed.
            syncServiceHelper.addListener(this)
            syncServiceHelper.startExperimentalLogout()
        }
    }

    override fun onServiceCallback(code: Int, bundle: Bundle) {
        // Full sync and profile callbacks are ignored.
        if (code != SyncServiceHelper.LOGOUT_FINISHED) return
        syncServiceHelper.removeListener(this)
        LogoutNavigator.openStartScreen(this)
        finish()
    }

    override fun onDestroy() {
        // Covers leaving before the logout ends; removing an absent listener does nothing.
        syncServiceHelper.removeListener(this)
        super.onDestroy()
    }

    companion object {
        const val EXTRA_LOGOUT_TYPE = "logout_type"
        const val LOGOUT_FROM_PROFILE = 1
    }
}
