/*
 * Lists every local entity of each synced type, one method per type, each running one getAll query
 * on the shared SyncEntityDb. The type strings match AppController.getSyncTables, and each list
 * comes back ordered by id. An empty table gives empty lists.
 */
package com.server.auditor.ssh.client.app.repositories

import com.server.auditor.ssh.client.db.SyncEntity
import com.server.auditor.ssh.client.db.SyncEntityDb

/** Every local entity of each synced type. */
class ChangePasswordModelProvider(private val entityDb: SyncEntityDb) {
    fun getHosts(): List<SyncEntity> = entityDb.getAll("host")
    fun getGroups(): List<SyncEntity> = entityDb.getAll("group")
    fun getTags(): List<SyncEntity> = entityDb.getAll("tag")
    fun getSshConfigs(): List<SyncEntity> = entityDb.getAll("ssh_config")
    fun getIdentities(): List<SyncEntity> = entityDb.getAll("identity")
    fun getSshKeys(): List<SyncEntity> = entityDb.getAll("ssh_key")
    fun getSnippets(): List<SyncEntity> = entityDb.getAll("snippet")
    fun getPortForwardingRules(): List<SyncEntity> = entityDb.getAll("port_forwarding_rule")
    fun getKnownHosts(): List<SyncEntity> = entityDb.getAll("known_host")
    fun getTagHosts(): List<SyncEntity> = entityDb.getAll("tag_host")
}
