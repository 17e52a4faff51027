package com.server.auditor.ssh.client.encryption

import java.security.MessageDigest

object EncryptionUtil {
    /** The hex SHA-256 of the text's UTF-8 bytes: what the server keeps of a password. */
    @JvmStatic
    fun getSHA256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
