package com.server.auditor.ssh.client.navigation

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.server.auditor.ssh.client.app.AppController
import com.server.auditor.ssh.client.app.AppPreferences

object TrialExpiredNavigator {
    /**
     * Opens the trial-expired screen once for each expiry (the stored profile's valid_until);
     * true when it opened it.
     */
    @JvmStatic
    fun openIfNeeded(activity: FragmentActivity, preferences: AppPreferences): Boolean {
        val expiry = AppController.getInstance().getUserProfile()?.optString("valid_until").orEmpty()
        if (preferences.getString("trial_expired_shown_for", null) == expiry) return false
        preferences.edit().putString("trial_expired_shown_for", expiry).apply()
        activity.startActivity(Intent(activity, TrialExpiredActivity::class.java))
        return true
    }
}
