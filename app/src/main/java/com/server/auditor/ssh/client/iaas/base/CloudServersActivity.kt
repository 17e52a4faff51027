/*
 * Shows a one-form screen for the provider chosen by the intent action; any action other than
 * action_aws means DigitalOcean. The import button builds a credential string and runs
 * importServers on the IO dispatcher. Back on the main thread, it either shows an error in the
 * form or returns the imported count and closes.
 */
package com.server.auditor.ssh.client.iaas.base

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppComponents
import com.server.auditor.ssh.client.utils.analytics.types.CloudProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Imports the servers of an AWS (action_aws: access key id and secret) or DigitalOcean (action_do:
 * token) account as hosts, then returns RESULT_OK with the extra `message`.
 */
class CloudServersActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_layout)
        val aws = intent.action == "action_aws"
        val provider = if (aws) CloudProvider.AWS else CloudProvider.DIGITAL_OCEAN
        setTitle(if (aws) R.string.cloud_import_aws_title else R.string.cloud_import_digital_ocean_title)
        // The form's message line is not used on this screen.
        findViewById<View>(R.id.form_message).visibility = View.GONE
        val first = findViewById<EditText>(R.id.first_field)
        // Shown only for AWS; with DigitalOcean it keeps the visibility set in the layout.
        val secret = findViewById<EditText>(R.id.second_field)
        val import = findViewById<Button>(R.id.primary_button)
        val error = findViewById<TextView>(R.id.form_error)
        first.visibility = View.VISIBLE
        first.setHint(if (aws) R.string.aws_access_key_id_hint else R.string.digital_ocean_token_hint)
        if (aws) {
            secret.visibility = View.VISIBLE
            secret.setHint(R.string.aws_secret_key_hint)
        }
        import.setText(R.string.import_button)
        import.setOnClickListener {
            // AWS credentials are the key id and the secret joined by a colon, so id AK and secret
            // S give AK:S.
            val credentials = if (aws) "${first.text}:${secret.text}" else first.text.toString()
            lifecycleScope.launch {
                val count = withContext(Dispatchers.IO) { importServers(provider, credentials) }
                when {
                    // null means the credentials were refused and 0 means the account has no
                    // servers. In both cases the screen stays open for another try.
                    count == null -> error.setText(R.string.cloud_credentials_refused)
                    count == 0 -> error.setText(R.string.cloud_no_servers_found)
                    else -> {
                        setResult(RESULT_OK, Intent().putExtra("message", getString(R.string.hosts_imported, count)))
                        finish()
                    }
                }
            }
        }
    }

    /** Saves the account's servers as hosts awaiting upload; null when the credentials are refused. */
    private fun importServers(provider: CloudProvider, credentials: String): Int? {
        val components = AppComponents.getInstance()
        val names = try {
            // Only a SecurityException becomes the refused result; any other exception propagates
            // out of the coroutine.
            components.cloudServers.listServers(provider.name, credentials)
        } catch (e: SecurityException) {
            return null
        }
        // Each returned name is inserted as a host entity.
        names.forEach { components.entityDb.insert("host", it) }
        return names.size
    }
}
