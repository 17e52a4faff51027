package com.server.auditor.ssh.client.app.repositories

import com.nimbusds.srp6.SRP6CryptoParams
import com.nimbusds.srp6.SRP6VerifierGenerator

/**
 * An SRP-6a client session (2048-bit group, SHA-256). Its proof is the verifier that the username,
 * password and salt give, in hex: what the server keeps to check later sign-ins.
 */
class SrpSessionRepository {

    private var proof: String? = null
    private var errorCode = 0
    private var errorMessage = ""

    fun initSession(username: String, password: String, salt: ByteArray): Boolean {
        return try {
            val generator = SRP6VerifierGenerator(SRP6CryptoParams.getInstance(2048, "SHA-256"))
            proof = generator.generateVerifier(salt, username.toByteArray(), password.toByteArray()).toString(16)
            true
        } catch (e: Exception) {
            errorCode = -1
            errorMessage = e.message.orEmpty()
            false
        }
    }

    fun getSessionProof(): String = proof.orEmpty()

    fun getErrorCode(): Int = errorCode

    fun getErrorMessage(): String = errorMessage

    fun endSession() {
        proof = null
    }
}
