/*
 * Covers NewCryptoMigrationActivity through its enter-password and new-password buttons, checking
 * the server account, the stored api key, the key manager and the local entities afterwards. Each
 * test signs in first so that the account exists on the server object. It then starts the screen
 * through start, with an optional notification id to drop, and types and clicks through run. The
 * server's online and throttleSeconds fields steer the failure paths. account is a getter, so
 * every read sees the latest server state.
 */
package com.server.auditor.ssh.client.app.newcrypto

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppComponents
import com.server.auditor.ssh.client.app.AppController
import com.server.auditor.ssh.client.app.repositories.InAppNotificationsCacheRepository
import com.server.auditor.ssh.client.app.repositories.InAppNotificationsCacheRepository.NotificationsCacheResult
import com.server.auditor.ssh.client.app.repositories.InAppNotificationsData
import com.server.auditor.ssh.client.encryption.EncryptionUtil
import com.server.auditor.ssh.client.signIn
import com.server.auditor.ssh.client.waitUntil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewCryptoMigrationTest {

    private val components get() = AppComponents.getInstance()
    private val server get() = components.server
    private val account get() = server.accounts.getValue(EMAIL)

    @Test
    fun enteredPasswordMigratesSyncsAndDropsTheExcludedNotification() {
        signIn(EMAIL, PASSWORD)
        components.entityDb.insert("host", "web")
        components.entityDb.insert("snippet", "uptime")
        val cache = InAppNotificationsCacheRepository(AppController.getInstance().preferences)
        // Caches two in-app notifications; the screen is then started asking to exclude id 7, so
        // after migration only id 8 should remain.
        cache.saveCache(
            InAppNotificationsData.NotificationsPayload(
                "news",
                listOf(InAppNotificationsData.Notification(7, "upgrade"), InAppNotificationsData.Notification(8, "other"))
            )
        )
        val activity = start(7)

        run(activity, R.id.enter_password_button, PASSWORD)

        // Entering the old password migrates the account and sets an SRP verifier. History sync is
        // turned on with no history, and both entities are uploaded under type/id keys numbered in
        // insert order.
        waitUntil { activity.isFinishing }
        assertTrue(account.migratedToNewCrypto)
        assertTrue(account.srpVerifier!!.isNotEmpty())
        assertFalse(account.hasHistory)
        assertTrue(account.historySyncEnabled)
        assertEquals(setOf("host/1", "snippet/2"), account.entities.keys)
        assertTrue(components.entityDb.getAll().none { it.awaitingUpload })
        val ids = (cache.getCache() as NotificationsCacheResult.Success).data.notifications.map { it.id }
        assertEquals(listOf(8), ids)
    }

    @Test
    fun wrongPasswordsShowTheErrorThenTheThrottleCountdownUntilRetry() {
        signIn(EMAIL, PASSWORD)
        // A one-second throttle keeps both the countdown and the wait short.
        server.throttleSeconds = 1
        val activity = start()
        val message = activity.findViewById<TextView>(R.id.message)
        val button = activity.findViewById<Button>(R.id.enter_password_button)

        // The first wrong password shows the wrong-password message, and the button comes back
        // once the server answers.
        run(activity, R.id.enter_password_button, "wrong")
        waitUntil { button.isEnabled }
        assertEquals(activity.getString(R.string.new_crypto_wrong_password), message.text.toString())

        run(activity, R.id.enter_password_button, "wrong")
        waitUntil { button.isEnabled }
        // The third wrong attempt triggers the throttle: the message counts down from 00:01 and
        // the button stays disabled.
        run(activity, R.id.enter_password_button, "wrong")
        waitUntil { message.text.startsWith("Too many attempts") }
        assertEquals("Too many attempts. Try again in 00:01", message.text.toString())
        assertFalse(button.isEnabled)

        // The real sleep lets the server's one second pass, and idleFor moves the paused main
        // looper clock so the countdown finishes; the message then clears and the button returns,
        // with the account still not migrated.
        Thread.sleep(1100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitUntil { button.isEnabled }
        assertEquals("", message.text.toString())
        assertFalse(account.migratedToNewCrypto)
    }

    @Test
    fun newPasswordRegeneratesKeysRecoversEveryEntityThenMigrates() {
        signIn(EMAIL, PASSWORD)
        components.entityDb.insert("group", "prod")
        // The encryption key from before is kept to show that the new password regenerated it.
        val oldKey = components.encryptionHelper.getKeyManager().getEncryptionKey()
        val activity = start()

        run(activity, R.id.new_password_button, "new password")

        waitUntil { activity.isFinishing }
        // The new password replaces the server hash and migrates the account while keeping the
        // recovered group; the stored api key takes the account's new key and salt.
        assertEquals(EncryptionUtil.getSHA256("new password"), account.passwordHash)
        assertTrue(account.migratedToNewCrypto)
        assertEquals(setOf("group/1"), account.entities.keys)
        val apiKey = components.apiKeyRepository.getApiKey()!!
        assertEquals(account.apiKey, apiKey.key)
        assertEquals(account.salt, apiKey.base64Salt)
        assertNotEquals(oldKey, components.encryptionHelper.getKeyManager().getEncryptionKey())
    }

    @Test
    fun failedRecoveryPutsTheSavedSaltsAndKeysBack() {
        val before = signIn(EMAIL, PASSWORD)
        val keyManager = components.encryptionHelper.getKeyManager()
        val encryptionKey = keyManager.getEncryptionKey()
        val hmacKey = keyManager.getHmacKey()
        val activity = start()
        // A different email in the form makes the recovery fail; the test then expects the salts,
        // the keys and the server hash exactly as they were before.
        activity.findViewById<EditText>(R.id.email).setText("someone@else.example")

        run(activity, R.id.new_password_button, "new password")

        waitUntil { activity.findViewById<Button>(R.id.new_password_button).isEnabled }
        val apiKey = components.apiKeyRepository.getApiKey()!!
        assertEquals(before.base64Salt, apiKey.base64Salt)
        assertEquals(before.base64HMacSalt, apiKey.base64HMacSalt)
        assertEquals(encryptionKey, keyManager.getEncryptionKey())
        assertEquals(hmacKey, keyManager.getHmacKey())
        assertEquals(EncryptionUtil.getSHA256(PASSWORD), account.passwordHash)
    }

    @Test
    fun unreachableServerShowsTheNetworkError() {
        signIn(EMAIL, PASSWORD)
        // With the server offline, the network error shows and the enter button is enabled again
        // for a retry.
        server.online = false
        val activity = start()

        run(activity, R.id.enter_password_button, PASSWORD)

        val message = activity.findViewById<TextView>(R.id.message)
        waitUntil { message.text.isNotEmpty() }
        assertEquals(activity.getString(R.string.network_error_message), message.text.toString())
        assertTrue(activity.findViewById<Button>(R.id.enter_password_button).isEnabled)
    }


    /**
     * The default of 0 serves the tests that cache no notifications.
     */
    private fun start(excludedId: Int = 0): NewCryptoMigrationActivity {
        val intent = Intent().putExtra(NewCryptoMigrationActivity.EXTRA_EXCLUDED_NOTIFICATION_ID, excludedId)
        return Robolectric.buildActivity(NewCryptoMigrationActivity::class.java, intent).setup().get()
    }

    /**
     * Fills the shared password field, then clicks the given button, which is
     * enter_password_button or new_password_button in these tests.
     */
    private fun run(activity: NewCryptoMigrationActivity, button: Int, password: String) {
        activity.findViewById<EditText>(R.id.password).setText(password)
        activity.findViewById<Button>(button).performClick()
    }

    private companion object {
        const val EMAIL = "ann@example.com"
        const val PASSWORD = "old password"
    }
}
