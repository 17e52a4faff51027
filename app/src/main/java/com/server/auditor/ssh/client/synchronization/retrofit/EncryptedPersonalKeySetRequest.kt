/*
 * Wraps the encrypted personal key set string sent with recovery.
 */
package com.server.auditor.ssh.client.synchronization.retrofit

data class EncryptedPersonalKeySetRequest(val encryptedPersonalKeySet: String)
