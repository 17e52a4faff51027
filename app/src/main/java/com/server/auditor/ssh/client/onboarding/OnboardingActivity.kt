/*
 * Explains which feature needs an account, chosen by the feature extra. It then either names the
 * signed-in user or offers an email and password form. Signing in posts to the login endpoint,
 * stores the returned ApiKey, derives the device keys through EncryptionHelper and starts a full
 * sync. The activity closes only when signIn returns an empty string.
 */
package com.server.auditor.ssh.client.onboarding

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppComponents
import com.server.auditor.ssh.client.app.AppController
import com.server.auditor.ssh.client.encryption.EncryptionUtil
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey
import java.io.IOException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Says which feature needs an account. Signed out, it signs in (a new email signs up) and closes;
 * signed in, it only says so.
 */
class OnboardingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_layout)
        setTitle(R.string.onboarding_title)
        val message = findViewById<TextView>(R.id.form_message)
        val email = findViewById<EditText>(R.id.first_field)
        val password = findViewById<EditText>(R.id.second_field)
        val signIn = findViewById<Button>(R.id.primary_button)
        val error = findViewById<TextView>(R.id.form_error)
        message.setText(
            when (intent.getIntExtra(EXTRA_FEATURE, FEATURE_SYNC)) {
                FEATURE_AWS_IMPORT -> R.string.onboarding_feature_aws
                FEATURE_DIGITAL_OCEAN_IMPORT -> R.string.onboarding_feature_digital_ocean
                else -> R.string.onboarding_feature_sync
            }
        )
        val apiKey = AppController.getInstance().getApiKey()
        if (apiKey != null) {
            message.append("\n" + getString(R.string.onboarding_signed_in, apiKey.username))
            signIn.visibility = View.GONE
            // Returns before the fields are set up, so they keep the visibility set in the layout
            // and no sign-in is possible.
            return
        }
        email.visibility = View.VISIBLE
        email.setHint(R.string.email_hint)
        // The input type combines the text class with the email variation, as an input type needs
        // both.
        email.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT
        password.visibility = View.VISIBLE
        password.setHint(R.string.password_hint)
        signIn.setText(R.string.sign_in_button)
        signIn.setOnClickListener {
            // Disabled while the request runs, and enabled again only when an error comes back.
            signIn.isEnabled = false
            lifecycleScope.launch {
                error.text = signIn(email.text.toString(), password.text.toString())
                if (error.text.isEmpty()) finish() else signIn.isEnabled = true
            }
        }
    }

    /** Answers the error to show, or "" when signed in; then the first full sync starts. */
    private suspend fun signIn(email: String, password: String): String {
        val components = AppComponents.getInstance()
        // The login request gets the hashed password, but the plain password is what key
        // derivation uses below.
        val body = JSONObject().put("username", email).put("password", EncryptionUtil.getSHA256(password))
        val response = try {
            components.serverClient.call("POST", "/api/v1/login", body)
        } catch (e: IOException) {
            return getString(R.string.network_error_message)
        }
        // A refused login returns the response message as the error text.
        if (!response.isSuccessful) return response.message()
        val apiKey = ApiKey.fromJson(response.body)
        // Saved before key derivation, so the account stays stored even if derivation fails.
        components.apiKeyRepository.saveApiKey(apiKey)
        var failure = ""
        // reGenerateEncryption runs its callbacks before it returns, so failure is already set
        // when it is returned.
        components.encryptionHelper.reGenerateEncryption(apiKey, password, {}, { failure = it.orEmpty() })
        // The full sync starts whether or not key derivation failed.
        components.syncServiceHelper.startFullSync()
        return failure
    }

    companion object {
        const val EXTRA_FEATURE = "feature"
        const val FEATURE_SYNC = 105
        const val FEATURE_AWS_IMPORT = 108
        const val FEATURE_DIGITAL_OCEAN_IMPORT = 114

        /**
         * Opens the screen for one of the FEATURE_ constants.
         */
        @JvmStatic
        fun start(activity: Activity, feature: Int) {
            activity.startActivity(Intent(activity, OnboardingActivity::class.java).putExtra(EXTRA_FEATURE, feature))
        }
    }
}
