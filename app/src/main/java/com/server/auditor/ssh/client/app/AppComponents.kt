package com.server.auditor.ssh.client.app

import android.content.Context
import com.server.auditor.ssh.client.db.SyncEntityDb
import com.server.auditor.ssh.client.encryption.EncryptionHelper
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper
import com.server.auditor.ssh.client.synchronization.TableUpdateTracker
import com.server.auditor.ssh.client.synchronization.api.ServerClient
import billing.StoreBilling
import cloud.CloudServers
import server.StubServer

/** The app's shared services, created once with the application. */
class AppComponents private constructor(context: Context) {

    private val controller = AppController.getInstance()

    /** The account, sync and team server: an in-process stand-in (stubs/). */
    val server = StubServer()

    /** The AWS and DigitalOcean APIs: an in-process stand-in (stubs/). */
    val cloudServers = CloudServers()

    /** The app store's billing: an in-process stand-in (stubs/). */
    val storeBilling = StoreBilling()

    val apiKeyRepository = controller.apiKeyRepository

    val serverClient = ServerClient(server, apiKeyRepository)

    val entityDb = SyncEntityDb(context)

    val encryptionHelper = EncryptionHelper(controller.preferences)

    val tableUpdateTracker = TableUpdateTracker(controller.preferences)

    val syncServiceHelper = SyncServiceHelper(
        serverClient, apiKeyRepository, entityDb, controller.preferences, controller.syncInProgress, tableUpdateTracker
    )

    companion object {
        private lateinit var instance: AppComponents

        @JvmStatic
        fun getInstance(): AppComponents = instance

        fun init(context: Context) {
            instance = AppComponents(context)
        }
    }
}
