/*
 * Holds a security token, SRP proof and salt, and writes them under snake_case JSON keys.
 */
package com.server.auditor.ssh.client.synchronization.api.models.srp

import org.json.JSONObject

data class SrpMigrationOldPasswordRequest(
    val securityToken: String,
    val srpProof: String,
    val salt: String,
) {
    fun toJson(): JSONObject = JSONObject().put("security_token", securityToken)
        .put("srp_proof", srpProof).put("salt", salt)
}
