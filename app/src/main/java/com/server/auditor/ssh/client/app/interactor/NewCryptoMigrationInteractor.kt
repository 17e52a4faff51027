/*
 * Migrates the account's encryption through one of two flows and reports each step to a
 * MigrationView. The enter-password flow requests an SRP salt, opens an SRP session with the
 * password, trades a SHA-256 hash of the password for a security token and sends the migration
 * request. On success it filters the notifications cache, invalidates the sync database, clears
 * remote history and waits for a full sync. The new-password flow has the server regenerate
 * crypto, applies the new salts, regenerates local encryption and sends a device password recovery
 * request; when that succeeds it re-enters the enter-password flow, and when it fails it rolls the
 * salts and keys back from a saved snapshot. Throttled responses start the shared TimerRepository
 * countdown with this object as its callback, so its ticks refresh the throttling text until the
 * timer ends and retry is enabled.
 */
package com.server.auditor.ssh.client.app.interactor

import android.util.Base64
import com.crystalnix.terminal.utils.logging.ExceptionLogger
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.app.repositories.ChangePasswordModelProvider
import com.server.auditor.ssh.client.app.repositories.CurrentApiKeyRepository
import com.server.auditor.ssh.client.app.repositories.InAppNotificationsCacheRepository
import com.server.auditor.ssh.client.app.repositories.InAppNotificationsData
import com.server.auditor.ssh.client.app.repositories.InvalidateSyncDbRepository
import com.server.auditor.ssh.client.app.repositories.MigrateToNewCryptoRepository
import com.server.auditor.ssh.client.app.repositories.SrpSaltRepository
import com.server.auditor.ssh.client.app.repositories.SrpSessionRepository
import com.server.auditor.ssh.client.app.repositories.TeamInfoRepository
import com.server.auditor.ssh.client.app.repositories.TimerRepository
import com.server.auditor.ssh.client.app.repositories.UpdatedAtRepository
import com.server.auditor.ssh.client.encryption.EncryptionHelper
import com.server.auditor.ssh.client.encryption.EncryptionUtil
import com.server.auditor.ssh.client.exceptions.NewCryptoFinalFullSyncFailed
import com.server.auditor.ssh.client.repositories.ClearRemoteHistoryRepository
import com.server.auditor.ssh.client.repositories.InitiateHistorySyncRepository
import com.server.auditor.ssh.client.repositories.SyncServiceWatchRepository
import com.server.auditor.ssh.client.repositories.api.CryptoRegenerateApiRepository
import com.server.auditor.ssh.client.repositories.api.DevicePasswordRecoveryApiRepository
import com.server.auditor.ssh.client.repositories.api.SecurityTokenApiRepository
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModelFullData
import com.server.auditor.ssh.client.synchronization.api.models.password.DevicePasswordRecoveryRequest
import com.server.auditor.ssh.client.synchronization.api.models.srp.SrpMigrationOldPasswordRequest
import com.server.auditor.ssh.client.synchronization.retrofit.EncryptedPersonalKeySetRequest
import com.server.auditor.ssh.client.utils.exhaustive
import com.server.auditor.ssh.client.utils.formatAsMmSs
import javax.crypto.SecretKey
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Owns no coroutine scope. Each flow runs in the caller's scope, and that same scope is handed to
 * the timer when throttling starts.
 */
class NewCryptoMigrationInteractor(
    private val callback: MigrationView,
    private val srpSessionRepo: SrpSessionRepository,
    private val srpSaltApiRepo: SrpSaltRepository,
    private val currentApiKeyRepo: CurrentApiKeyRepository,
    private val changePasswordModelProvider: ChangePasswordModelProvider,
    private val changeUpdatedAtRepo: UpdatedAtRepository,
    private val securityTokenApiRepo: SecurityTokenApiRepository,
    private val cryptoRegenerateApiRepo: CryptoRegenerateApiRepository,
    private val devicePasswordRecoveryApiRepo: DevicePasswordRecoveryApiRepository,
    private val migrateToNewCryptoWithPasswordRepo: MigrateToNewCryptoRepository,
    private val invalidateSyncDBRepo: InvalidateSyncDbRepository,
    private val syncServiceWatchRepository: SyncServiceWatchRepository,
    private val clearRemoteHistoryRepo: ClearRemoteHistoryRepository,
    private val initiateHistorySyncRepo: InitiateHistorySyncRepository,
    private val timerRepo: TimerRepository,
    private val inAppNotificationsCacheRepository: InAppNotificationsCacheRepository,
    private val encryptionHelper: EncryptionHelper,
    private val exceptionLogger: ExceptionLogger,
    private val teamInfoRepo: TeamInfoRepository,
) : TimerRepository.TimerCallback {

    /**
     * Id of the in-app notification that filterNotificationsCache drops after a successful
     * migration. It stays 0 until setExcludedId is called, and in that case only notifications
     * whose id is 0 are removed.
     */
    private var excludedId = 0

    /**
     * Snapshot of the salts and keys taken just before the new salts are applied. They stay null
     * until handleCryptoRegenerateResultSuccess fills them, and restoreSavedKeys sets them back to
     * null.
     */
    private var savedBase64Salt: String? = null
    private var savedBase64HmacSalt: String? = null
    private var savedEncryptionKey: SecretKey? = null
    private var savedHmacKey: SecretKey? = null

    /**
     * Turns the two lambdas of reGenerateEncryption into one value, which resumes the suspended
     * coroutine. Failed carries the callback's message, or an empty string when the message is
     * null.
     */
    sealed class MigrationResult {
        object Success : MigrationResult()

        data class Failed(val message: String) : MigrationResult()
    }

    /**
     * Must be called before a migration reaches postMigrationSequence for the filter to use the
     * new id.
     */
    fun setExcludedId(id: Int) {
        excludedId = id
    }

    /**
     * Entry point of the enter-password flow; the new-password flow also calls it after recovery
     * succeeds. Stopping the timer first keeps an older countdown from enabling retry in the
     * middle of this attempt. Only a Success salt result moves on; every other result goes to
     * handleSrpSaltResult.
     */
    suspend fun startEnterPasswordMigration(password: String, scope: CoroutineScope) {
        timerRepo.stopTimer()
        callback.showEnterPasswordProgressDialog()
        when (val saltResult = srpSaltApiRepo.requestSalt()) {
            is SrpSaltRepository.SrpSaltResult.Success ->
                handleEnterPasswordSaltSuccess(saltResult, password, scope)

            else -> handleSrpSaltResult(saltResult)
        }
    }

    private suspend fun handleEnterPasswordSaltSuccess(
        result: SrpSaltRepository.SrpSaltResult.Success,
        password: String,
        scope: CoroutineScope,
    ) {
        val salt = result.salt
        val username = result.username
        // initSession reports only true or false, so on false the error code and message are read
        // back from the same repository.
        val initSessionRes = srpSessionRepo.initSession(
            username,
            password,
            salt
        )
        if (initSessionRes) {
            handleEnterPasswordInitSessionSuccess(password, salt, scope)
        } else {
            handleSrpSessionInitError(
                srpSessionRepo.getErrorCode(),
                srpSessionRepo.getErrorMessage()
            )
        }
        // Runs after either branch. In the success branch it waits until the token request, the
        // migration request and the whole post-migration sync have returned, so the session stays
        // open through all of them.
        srpSessionRepo.endSession()
    }

    /**
     * The code and message are logged together as text of the form "code: N; message: M".
     */
    private fun handleSrpSessionInitError(code: Int, message: String) {
        callback.showUnexpectedErrorMessage()
        callback.hideProgressDialog()
        exceptionLogger.logException(SrpClientSessionInitException(code, message))
    }

    private suspend fun handleEnterPasswordInitSessionSuccess(
        password: String,
        salt: ByteArray,
        scope: CoroutineScope,
    ) {
        // The proof is read while the session is still open, because endSession runs only after
        // this method returns.
        val srpProof = srpSessionRepo.getSessionProof()
        // The token request carries only the SHA-256 hash of the password, not the password.
        val passwordHash = EncryptionUtil.getSHA256(password)
        // The when is the receiver of exhaustive, so it is an expression and must cover every
        // SecurityTokenResult type; a new result type added to the repository needs its own branch
        // here.
        when (val tokenResult = securityTokenApiRepo.obtainSecurityToken(passwordHash)) {
            is SecurityTokenApiRepository.SecurityTokenResult.Success -> {
                val securityToken = tokenResult.securityToken
                handleEnterPasswordSecurityTokenSuccess(
                    securityToken,
                    srpProof,
                    salt,
                    scope
                )
            }

            is SecurityTokenApiRepository.SecurityTokenResult.Failed ->
                handleObtainTokenFailed(tokenResult)

            is SecurityTokenApiRepository.SecurityTokenResult.Throttled ->
                handleObtainTokenThrottled(tokenResult.retryAfter, scope)

            is SecurityTokenApiRepository.SecurityTokenResult.Exception ->
                handleObtainTokenException(tokenResult)

            is SecurityTokenApiRepository.SecurityTokenResult.NetworkError ->
                handleObtainTokenNetworkError()

            is SecurityTokenApiRepository.SecurityTokenResult.Unauthenticated ->
                handleObtainTokenUnauthenticated()

            is SecurityTokenApiRepository.SecurityTokenResult.UnexpectedError ->
                handleObtainTokenUnexpectedError()

            is SecurityTokenApiRepository.SecurityTokenResult.BadRequest ->
                handleObtainTokenBadRequest()
        }.exhaustive
    }

    private fun handleObtainTokenFailed(result: SecurityTokenApiRepository.SecurityTokenResult.Failed) {
        callback.showUnexpectedErrorMessage()
        callback.hideProgressDialog()
        exceptionLogger.logException(ObtainSecurityTokenFailed(result.message))
    }

    /**
     * localizedMessage can be null, and then an empty message is logged.
     */
    private fun handleObtainTokenException(result: SecurityTokenApiRepository.SecurityTokenResult.Exception) {
        callback.showUnexpectedErrorMessage()
        callback.hideProgressDialog()
        val message = result.throwable.localizedMessage ?: ""
        exceptionLogger.logException(ObtainSecurityTokenFailed(message))
    }

    /**
     * Unlike the other failures, this one does not call hideProgressDialog; the dialog is left to
     * the view's onNetworkError.
     */
    private fun handleObtainTokenNetworkError() {
        callback.showNetworkErrorMessage()
        callback.onNetworkError()
        exceptionLogger.logException(ObtainSecurityTokenNetworkException())
    }

    /**
     * Leaves the progress dialog open and shows a countdown. Retry comes back through
     * onTimerFinished.
     */
    private fun handleObtainTokenThrottled(
        retryAfter: Int,
        scope: CoroutineScope,
    ) {
        val formattedTime = formatThrottleMessage(retryAfter)
        timerRepo.stopTimer()
        // The millisecond clock is divided into seconds, so retryAfter is read as seconds. For
        // example, at 1,000,000 s with retryAfter 90, endTime is 1,000,090.
        val endTime = System.currentTimeMillis() / 1000L + retryAfter
        // Stopping the timer just before starting it means this interactor never has two
        // countdowns running at once.
        timerRepo.startTimer(scope, endTime, this)

        callback.showThrottlingMessage(formattedTime)
        callback.updateThrottlingTimer(formattedTime)

        exceptionLogger.logException(ObtainSecurityTokenThrottlingError())
    }

    private fun handleObtainTokenUnexpectedError() {
        callback.showUnexpectedErrorMessage()
        callback.hideProgressDialog()
        exceptionLogger.logException(ObtainSecurityTokenUnexpectedError())
    }

    /**
     * Hides the dialog and logs the error but shows no message to the user.
     */
    private fun handleObtainTokenUnauthenticated() {
        callback.hideProgressDialog()
        exceptionLogger.logException(ObtainSecurityTokenUnauthenticatedError())
    }

    private fun handleObtainTokenBadRequest() {
        callback.showBadRequestError()
        callback.hideProgressDialog()
        exceptionLogger.logException(ObtainSecurityTokenBadRequest())
    }

    /**
     * Reads the string through the application context, so it works without a view reference.
     * onTimerTick also uses it, which keeps the tick text in the same format as the first
     * throttling message.
     */
    private fun formatThrottleMessage(retryAfter: Int): String {
        val context = TermiusApplication.getTermiusAppContext()
        return context.resources.getString(
            R.string.new_crypto_migration_security_token_throttled_mm_ss,
            retryAfter.formatAsMmSs()
        )
    }

    private suspend fun handleEnterPasswordSecurityTokenSuccess(
        securityToken: String,
        srpProof: String,
        salt: ByteArray,
        scope: CoroutineScope,
    ) {
        // Base64.DEFAULT wraps long output and adds a trailing newline, and the salt is sent in
        // that form.
        val saltBase64 = Base64.encodeToString(salt, Base64.DEFAULT)
        val enterPasswordRequest = SrpMigrationOldPasswordRequest(
            securityToken,
            srpProof,
            saltBase64
        )

        // Only Success goes on to postMigrationSequence. Every other result, throttling included,
        // goes to handleMigrateRequestResult.
        when (val migrateToCryptoResults =
            migrateToNewCryptoWithPasswordRepo.migrate(enterPasswordRequest)
        ) {
            is MigrateToNewCryptoRepository.MigrateResult.Success ->
                postMigrationSequence()

            else -> handleMigrateRequestResult(migrateToCryptoResults, scope)
        }
    }

    private fun handleMigrateRequestResult(
        result: MigrateToNewCryptoRepository.MigrateResult,
        scope: CoroutineScope,
    ) {
        // The when has no subject, so the Unauthorized branch can also test the error's
        // securityToken. An Unauthorized result with a null securityToken falls through to the
        // else branch.
        when {
            result is MigrateToNewCryptoRepository.MigrateResult.Throttled -> {
                val formattedTime = formatThrottleMessage(result.retryAfter)
                timerRepo.stopTimer()
                val endTime = System.currentTimeMillis() / 1000L + result.retryAfter
                timerRepo.startTimer(scope, endTime, this)

                callback.showThrottlingMessage(formattedTime)
                callback.updateThrottlingTimer(formattedTime)
                exceptionLogger.logException(MigrateRequestThrottlingError())
            }

            result is MigrateToNewCryptoRepository.MigrateResult.Unauthorized &&
                result.error.securityToken != null -> {
                callback.showUnexpectedErrorMessage()
                callback.hideProgressDialog()
                exceptionLogger.logException(MigrateRequestInvalidSecurityToken())
            }

            // Shows the forbidden error but, unlike the unexpected-error branches, leaves the
            // progress dialog open.
            result is MigrateToNewCryptoRepository.MigrateResult.Forbidden -> {
                callback.showForbiddenError()
                exceptionLogger.logException(MigrateRequestForbiddenError())
            }

            result is MigrateToNewCryptoRepository.MigrateResult.NetworkError -> {
                callback.showNetworkErrorMessage()
                callback.onNetworkError()
                exceptionLogger.logException(MigrateRequestNetworkError())
            }

            else -> {
                callback.showUnexpectedErrorMessage()
                callback.hideProgressDialog()
                exceptionLogger.logException(MigrateRequestException())
            }
        }
    }

    /**
     * Called only with non-Success results. The else branch catches any result type not listed
     * above.
     */
    private fun handleSrpSaltResult(result: SrpSaltRepository.SrpSaltResult) {
        when {
            result is SrpSaltRepository.SrpSaltResult.Failed -> {
                callback.showUnexpectedErrorMessage()
                callback.hideProgressDialog()
                exceptionLogger.logException(SrpSaltRequestExceptionFailed(result.message))
            }

            result is SrpSaltRepository.SrpSaltResult.Exception -> {
                callback.showUnexpectedErrorMessage()
                callback.hideProgressDialog()
                exceptionLogger.logException(SrpSaltRequestExceptionThrowable(result.throwable))
            }

            result is SrpSaltRepository.SrpSaltResult.NetworkError -> {
                callback.showNetworkErrorMessage()
                callback.onNetworkError()
                exceptionLogger.logException(SrpSaltRequestExceptionNetworkError())
            }

            else -> {
                callback.showUnexpectedErrorMessage()
                callback.hideProgressDialog()
                exceptionLogger.logException(SrpSaltRequestExceptionUnexpectedError())
            }
        }
    }

    // Puts back the salts and keys that were saved before the regeneration attempt.
    private fun restoreSavedKeys() {
        // If there is no current key or any snapshot field is null, the method returns without
        // changing anything and without clearing the snapshot. A second call after a successful
        // restore is therefore a no-op.
        val currentApiKey = currentApiKeyRepo.getApiKey() ?: return

        val base64Salt = savedBase64Salt ?: return
        val base64HmacSalt = savedBase64HmacSalt ?: return
        val encryptionKey = savedEncryptionKey ?: return
        val hmacKey = savedHmacKey ?: return

        // The old salts are persisted on the key before the key manager gets its old encryption
        // and HMAC keys back.
        currentApiKey.base64Salt = base64Salt
        currentApiKey.setBase64HmacSalt(base64HmacSalt)
        currentApiKeyRepo.saveApiKey(currentApiKey)
        encryptionHelper.getKeyManager().setEncryptionKey(encryptionKey)
        encryptionHelper.getKeyManager().setHmacKey(hmacKey)

        savedBase64Salt = null
        savedBase64HmacSalt = null
        savedEncryptionKey = null
        savedHmacKey = null
    }

    /**
     * login goes only into the recovery request. password is used to regenerate local encryption,
     * is hashed for recovery and is then passed to the enter-password flow.
     */
    suspend fun startNewPasswordMigration(
        login: String,
        password: String,
        scope: CoroutineScope,
    ) {
        timerRepo.stopTimer()
        callback.showNewPasswordProgressDialog()
        // Only Success continues. Error shows the server message and NetworkError calls
        // onNetworkError, and neither hides the dialog; Empty, Failed and Unauthorized only hide
        // it.
        when (val reGenerateResult = cryptoRegenerateApiRepo.regenerateCrypto()) {
            is CryptoRegenerateApiRepository.CryptoRegenerateResult.Success ->
                handleCryptoRegenerateResultSuccess(reGenerateResult, login, password, scope)

            CryptoRegenerateApiRepository.CryptoRegenerateResult.Empty ->
                callback.hideProgressDialog()

            is CryptoRegenerateApiRepository.CryptoRegenerateResult.Failed ->
                callback.hideProgressDialog()

            is CryptoRegenerateApiRepository.CryptoRegenerateResult.Error ->
                callback.showErrorMessage(reGenerateResult.message)

            CryptoRegenerateApiRepository.CryptoRegenerateResult.NetworkError ->
                callback.onNetworkError()

            CryptoRegenerateApiRepository.CryptoRegenerateResult.Unauthorized ->
                callback.hideProgressDialog()
        }.exhaustive
    }

    private suspend fun handleCryptoRegenerateResultSuccess(
        result: CryptoRegenerateApiRepository.CryptoRegenerateResult.Success,
        login: String,
        password: String,
        scope: CoroutineScope,
    ) {
        // Returns before any snapshot is taken, so restoreSavedKeys later has nothing to restore
        // for this attempt.
        val currentApiKey = currentApiKeyRepo.getApiKey()
        if (currentApiKey == null) {
            callback.hideProgressDialog()
            return
        }

        // The key object is changed in place a few lines below, so its old salts and the key
        // manager's current keys have to be copied out before that happens.
        savedBase64Salt = currentApiKey.base64Salt
        savedBase64HmacSalt = currentApiKey.base64HMacSalt
        savedEncryptionKey = encryptionHelper.getKeyManager().getEncryptionKey()
        savedHmacKey = encryptionHelper.getKeyManager().getHmacKey()

        // The new salts are set only on this in-memory key, which reGenerateEncryption then
        // receives. The key is not saved to the repository until
        // handleReGenerateEncryptionResultSuccess.
        currentApiKey.base64Salt = result.salt
        currentApiKey.setBase64HmacSalt(result.hmacSalt)

        // Suspends until one of the two callbacks resumes it. A continuation can be resumed only
        // once, so reGenerateEncryption must call exactly one of them, and only once.
        val reGenerateEncryptionResult = suspendCancellableCoroutine<MigrationResult> { cont ->
            encryptionHelper.reGenerateEncryption(
                currentApiKey,
                password,
                { cont.resume(MigrationResult.Success) },
                { message -> cont.resume(MigrationResult.Failed(message.orEmpty())) }
            )
        }
        // On Failed the message is discarded and restoreSavedKeys is not called on this path. Only
        // the dialog is hidden.
        if (reGenerateEncryptionResult is MigrationResult.Success) {
            handleReGenerateEncryptionResultSuccess(
                login,
                password,
                result,
                currentApiKey,
                scope
            )
        } else if (reGenerateEncryptionResult is MigrationResult.Failed) {
            callback.hideProgressDialog()
        }
    }

    private suspend fun handleReGenerateEncryptionResultSuccess(
        login: String,
        password: String,
        reGenerateResult: CryptoRegenerateApiRepository.CryptoRegenerateResult.Success,
        apiKey: ApiKey,
        scope: CoroutineScope,
    ) {
        // The key is stored with the new salts before the recovery request. If the request fails,
        // restoreSavedKeys writes the old salts back over it.
        currentApiKeyRepo.saveApiKey(apiKey)

        val passwordHash = EncryptionUtil.getSHA256(password)
        // The personal key set is read from the key manager after reGenerateEncryption has
        // finished.
        val encryptedPersonalKeySet = EncryptedPersonalKeySetRequest(
            encryptionHelper.getKeyManager().getEncryptedPersonalKeySet()
        )
        // The recovery request carries every local entity list from the provider.
        val entities = buildSyncEntityList()
        val request = DevicePasswordRecoveryRequest(
            login,
            passwordHash,
            encryptedPersonalKeySet,
            entities,
            reGenerateResult.salt,
            reGenerateResult.hmacSalt
        )
        // Every non-success branch calls restoreSavedKeys before it updates the UI, so the key
        // stored with the new salts is replaced by the snapshot.
        when (val result = devicePasswordRecoveryApiRepo.recoverPassword(request)) {
            is DevicePasswordRecoveryApiRepository.DevicePasswordRecoveryResult.Success -> {
                // The server's key replaces the local one. The username is carried over from the
                // old key, and personalKeySet is cleared before the key is saved.
                val newApiKey = result.apiKey
                newApiKey.username = apiKey.username
                newApiKey.personalKeySet = null

                currentApiKeyRepo.saveApiKey(newApiKey)
                // Runs before the enter-password flow starts, and does nothing when
                // terminalObjects is null.
                updateUpdatedAtForLocalEntities(newApiKey.terminalObjects)
                // Re-enters the SRP migration on top of the recovered key, using the same
                // password. That call stops the timer and shows the enter-password dialog. The
                // snapshot fields are not cleared on this path.
                startEnterPasswordMigration(password, scope)
            }

            is DevicePasswordRecoveryApiRepository.DevicePasswordRecoveryResult.InvalidRequest -> {
                restoreSavedKeys()
                callback.hideProgressDialog()
            }

            is DevicePasswordRecoveryApiRepository.DevicePasswordRecoveryResult.Throttled -> {
                // The keys are restored before the countdown starts. Unlike the other throttling
                // paths, this one logs no exception.
                restoreSavedKeys()
                timerRepo.stopTimer()
                val endTime = System.currentTimeMillis() / 1000L + result.retryAfter
                timerRepo.startTimer(scope, endTime, this)
                val formattedTime = formatThrottleMessage(result.retryAfter)
                callback.showThrottlingMessage(formattedTime)
                callback.updateThrottlingTimer(formattedTime)
            }

            is DevicePasswordRecoveryApiRepository.DevicePasswordRecoveryResult.Failed -> {
                restoreSavedKeys()
                callback.showErrorMessage(result.message)
            }

            DevicePasswordRecoveryApiRepository.DevicePasswordRecoveryResult.Unknown -> {
                restoreSavedKeys()
                callback.hideProgressDialog()
            }

            DevicePasswordRecoveryApiRepository.DevicePasswordRecoveryResult.NetworkError -> {
                restoreSavedKeys()
                callback.onNetworkError()
            }

            is DevicePasswordRecoveryApiRepository.DevicePasswordRecoveryResult.Error -> {
                restoreSavedKeys()
                callback.showErrorMessage(result.message)
            }

            is DevicePasswordRecoveryApiRepository.DevicePasswordRecoveryResult.Cancelled -> {
                restoreSavedKeys()
                callback.showRecoveryCancelledError()
            }

            is DevicePasswordRecoveryApiRepository.DevicePasswordRecoveryResult.Rejected -> {
                restoreSavedKeys()
                callback.showRecoveryRejectedError()
            }
        }.exhaustive
    }

    /**
     * A null payload is skipped, so no updatedAt change is made.
     */
    private suspend fun updateUpdatedAtForLocalEntities(data: BulkModelFullData?) {
        data?.let {
            changeUpdatedAtRepo.updateUpdatedAt(it)
        }
    }

    /**
     * Joins ten provider lists into one List<Any> in a fixed order: hosts first, tag-host links
     * last. Empty lists add nothing, and duplicates are kept.
     */
    private fun buildSyncEntityList(): List<Any> {
        return (
            changePasswordModelProvider.getHosts() +
                changePasswordModelProvider.getGroups() +
                changePasswordModelProvider.getTags() +
                changePasswordModelProvider.getSshConfigs() +
                changePasswordModelProvider.getIdentities() +
                changePasswordModelProvider.getSshKeys() +
                changePasswordModelProvider.getSnippets() +
                changePasswordModelProvider.getPortForwardingRules() +
                changePasswordModelProvider.getKnownHosts() +
                changePasswordModelProvider.getTagHosts()
            )
    }

    /**
     * Team membership is read before invalidation because invalidate takes it as an argument. The
     * full-sync wait comes last, after the notifications cache has been filtered and remote
     * history cleared.
     */
    private suspend fun postMigrationSequence() {
        filterNotificationsCache()
        val isTeamMember = teamInfoRepo.isTeamMember()
        invalidateSyncDBRepo.invalidate(isTeamMember)
        clearRemoteHistoryRepo.clearRemoteHistory()
        startFinalSync()
    }

    private fun filterNotificationsCache() {
        // Any result other than Success leaves the cache untouched.
        when (val cacheResult = inAppNotificationsCacheRepository.getCache()) {
            is InAppNotificationsCacheRepository.NotificationsCacheResult.Success -> {
                val header = cacheResult.data.header
                // Keeps the header and removes only matching ids. For example, ids 3, 5 and 7 with
                // excludedId 5 are saved as 3 and 7.
                val items = cacheResult.data.notifications.filter { it.id != excludedId }
                inAppNotificationsCacheRepository.saveCache(
                    InAppNotificationsData.NotificationsPayload(header, items)
                )
            }

            else -> {}
        }
    }

    private suspend fun startFinalSync() {
        // Suspends until the sync service reports a full-sync result. History sync starts, and
        // onMigrationFinished is called, only after Success.
        when (syncServiceWatchRepository.waitForFullSync()) {
            SyncServiceWatchRepository.FullSyncResult.Success -> {
                initiateHistorySyncRepo.initiateHistorySync()
                callback.onMigrationFinished()
            }

            SyncServiceWatchRepository.FullSyncResult.Failed -> {
                // Failed, FailedException and Cancelled report through the static
                // ExceptionLogger.reportException, not through the injected exceptionLogger, and
                // each of them hides the dialog.
                ExceptionLogger.reportException(NewCryptoFinalFullSyncFailed())
                callback.showUnexpectedErrorMessage()
                callback.hideProgressDialog()
            }

            is SyncServiceWatchRepository.FullSyncResult.FailedException -> {
                ExceptionLogger.reportException(NewCryptoFinalFullSyncFailed())
                callback.showUnexpectedErrorMessage()
                callback.hideProgressDialog()
            }

            // A network error reports nothing and leaves the dialog to onNetworkError.
            SyncServiceWatchRepository.FullSyncResult.NetworkError -> {
                callback.showNetworkErrorMessage()
                callback.onNetworkError()
            }

            SyncServiceWatchRepository.FullSyncResult.Cancelled -> {
                ExceptionLogger.reportException(NewCryptoFinalFullSyncFailed())
                callback.showUnexpectedErrorMessage()
                callback.hideProgressDialog()
            }
        }.exhaustive
    }

    /**
     * The view side of the flows. Failures end with hideProgressDialog, onNetworkError or a
     * throttling countdown that later calls enableRetry.
     */
    interface MigrationView {
        fun enableRetry()

        fun hideThrottlingMessage()

        fun onNetworkError()

        fun showThrottlingMessage(throttleTime: String)

        fun updateThrottlingTimer(throttleTime: String)

        fun showNetworkErrorMessage()

        fun showEnterPasswordProgressDialog()

        fun showErrorMessage(error: String)

        fun showNewPasswordProgressDialog()

        fun showUnexpectedErrorMessage()

        fun hideProgressDialog()

        fun showBadRequestError()

        fun showForbiddenError()

        fun onMigrationFinished()

        fun showRecoveryRejectedError()

        fun showRecoveryCancelledError()
    }

    /**
     * Common base of the exception classes declared here. Each one is a RuntimeException that the
     * handlers only log, never throw, with an empty message by default.
     */
    open class NewCryptoEnterPasswordException(
        message: String = "",
    ) : RuntimeException(message)

    class SrpSaltRequestExceptionFailed(message: String) : NewCryptoEnterPasswordException(message)
    /**
     * Both a null throwable and a null localizedMessage give an empty message.
     */
    class SrpSaltRequestExceptionThrowable(throwable: Throwable?) :
        NewCryptoEnterPasswordException(throwable?.localizedMessage ?: "")
    class SrpSaltRequestExceptionNetworkError : NewCryptoEnterPasswordException()
    class SrpSaltRequestExceptionUnexpectedError : NewCryptoEnterPasswordException()

    class SrpClientSessionInitException(code: Int, message: String) :
        NewCryptoEnterPasswordException("code: $code; message: $message")

    /**
     * Groups the security-token failures, so they can be matched separately from the salt and
     * migrate-request errors.
     */
    open class ObtainSecurityTokenException(message: String = "") :
        NewCryptoEnterPasswordException(message)
    class ObtainSecurityTokenFailed(message: String) : ObtainSecurityTokenException(message)
    class ObtainSecurityTokenNetworkException : ObtainSecurityTokenException()
    class ObtainSecurityTokenUnexpectedError : ObtainSecurityTokenException()
    class ObtainSecurityTokenUnauthenticatedError : ObtainSecurityTokenException()
    class ObtainSecurityTokenBadRequest : ObtainSecurityTokenException()
    class ObtainSecurityTokenThrottlingError : ObtainSecurityTokenException()

    /**
     * These carry no message, so the exception type alone tells which migrate-request branch was
     * taken.
     */
    open class MigrateRequestThrottlingError : NewCryptoEnterPasswordException()
    open class MigrateRequestException : NewCryptoEnterPasswordException()
    open class MigrateRequestInvalidSecurityToken : NewCryptoEnterPasswordException()
    open class MigrateRequestForbiddenError : NewCryptoEnterPasswordException()
    open class MigrateRequestNetworkError : NewCryptoEnterPasswordException()

    /**
     * TimerRepository calls this when the countdown ends. It hides the throttling text and enables
     * retry, but does not hide the progress dialog.
     */
    override fun onTimerFinished() {
        callback.hideThrottlingMessage()
        callback.enableRetry()
    }

    /**
     * Each tick is formatted exactly like retryAfter, so the message counts down in the same
     * format as the first throttling text.
     */
    override fun onTimerTick(ticks: Int) {
        val throttleTime = formatThrottleMessage(ticks)
        callback.showThrottlingMessage(throttleTime)
        callback.updateThrottlingTimer(throttleTime)
    }
}
