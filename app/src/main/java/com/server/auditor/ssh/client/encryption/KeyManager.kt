/*
 * Stores the AES key and the HMAC key as Base64 strings under fixed preference names, and rebuilds
 * SecretKeySpecs with the matching algorithm when they are read. A name that was never written
 * reads as null.
 */
package com.server.auditor.ssh.client.encryption

import android.util.Base64
import com.server.auditor.ssh.client.app.AppPreferences
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Keeps the device's encryption and HMAC keys in the preferences. */
class KeyManager(private val preferences: AppPreferences) {

    fun getEncryptionKey(): SecretKey? = readKey("encryption_key", "AES")

    fun setEncryptionKey(key: SecretKey) = writeKey("encryption_key", key)

    fun getHmacKey(): SecretKey? = readKey("hmac_key", "HmacSHA256")

    fun setHmacKey(key: SecretKey) = writeKey("hmac_key", key)

    /** The HMAC key sealed with the encryption key (AES-GCM, the nonce first), in Base64. */
    fun getEncryptedPersonalKeySet(): String {
        // A fresh random nonce is drawn on each call, so the result differs between calls even
        // when the keys are the same.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, getEncryptionKey(), GCMParameterSpec(128, nonce))
        // The output is the nonce followed by the ciphertext with its 16-byte tag: a 32-byte HMAC
        // key gives 12 + 32 + 16 = 60 bytes, which is 80 Base64 characters. Both keys must be
        // stored before this is called.
        return Base64.encodeToString(nonce + cipher.doFinal(getHmacKey()!!.encoded), Base64.NO_WRAP)
    }

    private fun readKey(name: String, algorithm: String): SecretKey? =
        preferences.getString(name, null)?.let { SecretKeySpec(Base64.decode(it, Base64.NO_WRAP), algorithm) }

    private fun writeKey(name: String, key: SecretKey) {
        preferences.edit().putString(name, Base64.encodeToString(key.encoded, Base64.NO_WRAP)).apply()
    }
}
