/*
 * Builds a NewCryptoMigrationInteractor from the shared services and fresh repositories, and
 * serves as its MigrationView. The two buttons start a migration either with the typed password or
 * with a new login and password. The view callbacks show progress, errors, throttling countdowns
 * and the finish. Work is launched in lifecycleScope, so it is cancelled when the activity is
 * destroyed. Both buttons are disabled while a progress dialog or throttle message is up, and they
 * come back through hideProgressDialog or enableRetry.
 */
package com.server.auditor.ssh.client.app.newcrypto

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.crystalnix.terminal.utils.logging.ExceptionLogger
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppComponents
import com.server.auditor.ssh.client.app.AppController
import com.server.auditor.ssh.client.app.interactor.NewCryptoMigrationInteractor
import com.server.auditor.ssh.client.app.repositories.ChangePasswordModelProvider
import com.server.auditor.ssh.client.app.repositories.InAppNotificationsCacheRepository
import com.server.auditor.ssh.client.app.repositories.InvalidateSyncDbRepository
import com.server.auditor.ssh.client.app.repositories.MigrateToNewCryptoRepository
import com.server.auditor.ssh.client.app.repositories.SrpSaltRepository
import com.server.auditor.ssh.client.app.repositories.SrpSessionRepository
import com.server.auditor.ssh.client.app.repositories.TeamInfoRepository
import com.server.auditor.ssh.client.app.repositories.TimerRepository
import com.server.auditor.ssh.client.app.repositories.UpdatedAtRepository
import com.server.auditor.ssh.client.repositories.ClearRemoteHistoryRepository
import com.server.auditor.ssh.client.repositories.InitiateHistorySyncRepository
import com.server.auditor.ssh.client.repositories.SyncServiceWatchRepository
import com.server.auditor.ssh.client.repositories.api.CryptoRegenerateApiRepository
import com.server.auditor.ssh.client.repositories.api.DevicePasswordRecoveryApiRepository
import com.server.auditor.ssh.client.repositories.api.SecurityTokenApiRepository
import com.server.auditor.ssh.client.utils.dialogs.ProgressDialogHelper
import kotlinx.coroutines.launch

/**
 * Moves the account to the new encryption: with the password it has, or with a new one set from
 * this device. The notification that led here (EXTRA_EXCLUDED_NOTIFICATION_ID) leaves the cache.
 */
class NewCryptoMigrationActivity : AppCompatActivity(), NewCryptoMigrationInteractor.MigrationView {

    private lateinit var interactor: NewCryptoMigrationInteractor
    private lateinit var emailView: EditText
    private lateinit var passwordView: EditText
    private lateinit var messageView: TextView
    private lateinit var enterPasswordButton: Button
    private lateinit var newPasswordButton: Button
    /**
     * Null when no dialog is up; showProgress dismisses any earlier one before creating a new one,
     * so at most one is open.
     */
    private var progressDialog: ProgressDialogHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_crypto_migration_layout)
        emailView = findViewById(R.id.email)
        passwordView = findViewById(R.id.password)
        messageView = findViewById(R.id.message)
        enterPasswordButton = findViewById(R.id.enter_password_button)
        newPasswordButton = findViewById(R.id.new_password_button)

        val components = AppComponents.getInstance()
        val preferences = AppController.getInstance().preferences
        val client = components.serverClient
        val entityDb = components.entityDb
        // The repositories share the app-wide ServerClient, SyncEntityDb and preferences rather
        // than owning copies.
        interactor = NewCryptoMigrationInteractor(
            this,
            SrpSessionRepository(),
            SrpSaltRepository(client),
            components.apiKeyRepository,
            ChangePasswordModelProvider(entityDb),
            UpdatedAtRepository(entityDb),
            SecurityTokenApiRepository(client),
            CryptoRegenerateApiRepository(client),
            DevicePasswordRecoveryApiRepository(client),
            MigrateToNewCryptoRepository(client),
            InvalidateSyncDbRepository(entityDb, preferences),
            SyncServiceWatchRepository(components.syncServiceHelper),
            ClearRemoteHistoryRepository(client),
            InitiateHistorySyncRepository(client),
            TimerRepository(),
            InAppNotificationsCacheRepository(preferences),
            components.encryptionHelper,
            ExceptionLogger(),
            TeamInfoRepository(preferences),
        )
        // Defaults to 0 when the extra is absent, and that value is passed on as is.
        interactor.setExcludedId(intent.getIntExtra(EXTRA_EXCLUDED_NOTIFICATION_ID, 0))
        // Pre-fills the email from the stored ApiKey's username; with no key, setText gets null
        // and the field stays empty.
        emailView.setText(components.apiKeyRepository.getApiKey()?.username)

        enterPasswordButton.setOnClickListener {
            val password = passwordView.text.toString()
            // Inside launch, this is the new coroutine's scope rather than the activity. Whatever
            // the interactor launches in it is a child of that coroutine and is cancelled with the
            // lifecycle.
            lifecycleScope.launch { interactor.startEnterPasswordMigration(password, this) }
        }
        newPasswordButton.setOnClickListener {
            // Only the new-password path reads the email field.
            val login = emailView.text.toString()
            val password = passwordView.text.toString()
            lifecycleScope.launch { interactor.startNewPasswordMigration(login, password, this) }
        }
    }

    override fun onDestroy() {
        // Dismissing here keeps the dialog from outliving the activity's window.
        progressDialog?.dismiss()
        super.onDestroy()
    }

    private fun setButtonsEnabled(enabled: Boolean) {
        enterPasswordButton.isEnabled = enabled
        newPasswordButton.isEnabled = enabled
    }

    /**
     * Clears old text, disables both buttons and replaces any open dialog; the buttons return only
     * through hideProgressDialog or enableRetry.
     */
    private fun showProgress(messageRes: Int) {
        messageView.text = ""
        setButtonsEnabled(false)
        progressDialog?.dismiss()
        progressDialog = ProgressDialogHelper(getString(messageRes)).also { it.show(this) }
    }

    /**
     * Sets the message, then closes the dialog and re-enables the buttons through
     * hideProgressDialog.
     */
    private fun showError(text: String) {
        messageView.text = text
        hideProgressDialog()
    }

    override fun enableRetry() = setButtonsEnabled(true)

    override fun hideThrottlingMessage() {
        messageView.text = ""
    }

    /**
     * Only closes the dialog and re-enables the buttons; the text comes from
     * showNetworkErrorMessage.
     */
    override fun onNetworkError() = hideProgressDialog()

    /** Retry stays off until the timer ends (enableRetry). */
    override fun showThrottlingMessage(throttleTime: String) {
        // Drops the dialog but, unlike hideProgressDialog, leaves the buttons disabled.
        progressDialog?.dismiss()
        progressDialog = null
        setButtonsEnabled(false)
        messageView.text = throttleTime
    }

    /**
     * Only the text changes on each tick; the buttons stay as showThrottlingMessage left them.
     */
    override fun updateThrottlingTimer(throttleTime: String) {
        messageView.text = throttleTime
    }

    /**
     * Unlike showError, this leaves the dialog and buttons as they are.
     */
    override fun showNetworkErrorMessage() {
        messageView.text = getString(R.string.network_error_message)
    }

    override fun showEnterPasswordProgressDialog() = showProgress(R.string.new_crypto_migration_progress)

    override fun showErrorMessage(error: String) = showError(error)

    override fun showNewPasswordProgressDialog() = showProgress(R.string.new_crypto_new_password_progress)

    /**
     * Text only; the dialog and button state are left to the other callbacks.
     */
    override fun showUnexpectedErrorMessage() {
        messageView.text = getString(R.string.unexpected_error_message)
    }

    override fun hideProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
        setButtonsEnabled(true)
    }

    /**
     * Text only, like showNetworkErrorMessage; closing the dialog is left to hideProgressDialog.
     */
    override fun showBadRequestError() {
        messageView.text = getString(R.string.new_crypto_wrong_password)
    }

    override fun showForbiddenError() = showError(getString(R.string.new_crypto_forbidden))

    /**
     * Closes the dialog before finishing so it is not left attached to a finished activity.
     */
    override fun onMigrationFinished() {
        hideProgressDialog()
        finish()
    }

    override fun showRecoveryRejectedError() = showError(getString(R.string.new_crypto_recovery_rejected))

    override fun showRecoveryCancelledError() = showError(getString(R.string.new_crypto_recovery_cancelled))

    companion object {
        // Read with a default of 0 in onCreate.
        const val EXTRA_EXCLUDED_NOTIFICATION_ID = "excluded_notification_id"
    }
}
