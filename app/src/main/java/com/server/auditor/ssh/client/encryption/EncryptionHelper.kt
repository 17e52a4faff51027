/*
 * Derives two 256-bit keys from the user's password with PBKDF2, one for each salt that the ApiKey
 * carries. It stores them through its KeyManager as the AES key and the HMAC-SHA256 key. Exactly
 * one of the two callbacks runs for each call, before the call returns.
 */
package com.server.auditor.ssh.client.encryption

import android.util.Base64
import com.server.auditor.ssh.client.app.AppPreferences
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/** Derives the device's keys from the password and the ApiKey's salts. */
class EncryptionHelper(preferences: AppPreferences) {

    private val keyManager = KeyManager(preferences)

    fun getKeyManager(): KeyManager = keyManager

    fun reGenerateEncryption(
        apiKey: ApiKey,
        password: String,
        onSuccess: () -> Unit,
        onFailure: (String?) -> Unit,
    ) {
        try {
            // Both keys are derived before either is stored, so a salt that is not valid Base64
            // leaves the stored keys as they were.
            val encryptionKey = deriveKey(password, apiKey.base64Salt)
            val hmacKey = deriveKey(password, apiKey.base64HMacSalt)
            keyManager.setEncryptionKey(SecretKeySpec(encryptionKey, "AES"))
            keyManager.setHmacKey(SecretKeySpec(hmacKey, "HmacSHA256"))
        } catch (e: Exception) {
            onFailure(e.message)
            return
        }
        // This call sits outside the try, so an exception thrown by onSuccess itself is not
        // reported through onFailure.
        onSuccess()
    }

    private fun deriveKey(password: String, base64Salt: String): ByteArray {
        val spec = PBEKeySpec(password.toCharArray(), Base64.decode(base64Salt, Base64.DEFAULT), 10000, 256)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }
}
