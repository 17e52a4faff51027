/*
 * Lists the two cloud providers that an import can come from.
 */
package com.server.auditor.ssh.client.utils.analytics.types

enum class CloudProvider {
    AWS,
    DIGITAL_OCEAN,
}
