/*
 * Reuses the shared form layout to show the trial-expired title and message, with one button that
 * closes the screen. The other form fields keep the defaults set in the layout.
 */
package com.server.auditor.ssh.client.navigation

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.server.auditor.ssh.client.R

class TrialExpiredActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_layout)
        setTitle(R.string.trial_expired_title)
        findViewById<TextView>(R.id.form_message).setText(R.string.trial_expired_message)
        findViewById<Button>(R.id.primary_button).apply {
            setText(R.string.close)
            setOnClickListener { finish() }
        }
    }
}
