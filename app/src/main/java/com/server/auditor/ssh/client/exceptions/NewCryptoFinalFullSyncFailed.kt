/*
 * An unchecked exception with a fixed message about the full sync that follows the migration.
 */
package com.server.auditor.ssh.client.exceptions

class NewCryptoFinalFullSyncFailed : RuntimeException("The full sync after the new crypto migration failed")
