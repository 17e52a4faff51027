/*
 * Reuses the generic form layout as a two-field password screen. On click it posts SHA-256 digests
 * of the current and new passwords to the server. Only a successful reply leads on to re-deriving
 * the keys from the new plain password. Marking all entities for upload and closing the screen
 * happen in that call's success callback, and its error text goes to the form's error view.
 */
package com.server.auditor.ssh.client.app.changepassword

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppComponents
import com.server.auditor.ssh.client.encryption.EncryptionUtil
import java.io.IOException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Sets a new password on the server, derives the keys from it and marks every local entity for
 * upload, so that the next sync stores them under the new keys.
 */
class ChangePasswordActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_layout)
        setTitle(R.string.change_password_title)
        findViewById<View>(R.id.form_message).visibility = View.GONE
        val current = findViewById<EditText>(R.id.first_field)
        val new = findViewById<EditText>(R.id.second_field)
        val change = findViewById<Button>(R.id.primary_button)
        val error = findViewById<TextView>(R.id.form_error)
        current.visibility = View.VISIBLE
        // Copies the new field's input type so the current password is masked the same way.
        current.inputType = new.inputType
        current.setHint(R.string.current_password_hint)
        new.visibility = View.VISIBLE
        new.setHint(R.string.new_password_hint)
        change.setText(R.string.change_password_title)
        change.setOnClickListener {
            // Only the new password is checked locally; an empty current password is left to the
            // server to reject.
            if (new.text.isEmpty()) {
                new.error = getString(R.string.empty_password_error)
                return@setOnClickListener
            }
            lifecycleScope.launch { changePassword(current, new, error) }
        }
    }

    private suspend fun changePassword(current: EditText, new: EditText, error: TextView) {
        val components = AppComponents.getInstance()
        val password = new.text.toString()
        val body = JSONObject().put("current_password", EncryptionUtil.getSHA256(current.text.toString()))
            .put("new_password", EncryptionUtil.getSHA256(password))
        // A network failure shows a message and keeps the screen open; HTTP errors come back as a
        // response and are handled below.
        val response = try {
            components.serverClient.call("POST", "/api/v1/password/change", body)
        } catch (e: IOException) {
            error.setText(R.string.network_error_message)
            return
        }
        if (!response.isSuccessful) {
            // Shows the server's first current_password error, e.g. for a wrong password, or the
            // response message when that field is absent.
            current.error = response.body.optJSONArray("current_password")?.optString(0) ?: response.message()
            return
        }
        // Stops without a message when no ApiKey is stored.
        val apiKey = components.apiKeyRepository.getApiKey() ?: return
        components.encryptionHelper.reGenerateEncryption(apiKey, password, {
            components.entityDb.markAllForUpload()
            finish()
        }, { error.text = it })
    }
}
