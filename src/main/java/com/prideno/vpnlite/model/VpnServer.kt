/*
 * Immutable value holding one server's connection settings, including host, port, path, TLS flag
 * and UUID, along with its tier, priority, region and enabled flag.
 */
package com.prideno.vpnlite.model

data class VpnServer(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val path: String,
    val tls: Boolean,
    val tier: EntitlementTier,
    val priority: Int,
    val region: String,
    val enabled: Boolean,
    val uuid: String,
    val wsHostHeader: String,
    val tlsServerName: String,
)
