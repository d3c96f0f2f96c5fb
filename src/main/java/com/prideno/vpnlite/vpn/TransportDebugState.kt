/*
 * Holds a snapshot of transport settings for one connection attempt, plus whether the transport
 * started and an optional message; every field defaults to empty.
 */
package com.prideno.vpnlite.vpn

data class TransportDebugState(
    val selectedServerId: String? = null,
    val serverName: String? = null,
    val host: String? = null,
    val port: Int? = null,
    val wsPath: String? = null,
    val tlsServerName: String? = null,
    val wsHostHeader: String? = null,
    val configJson: String? = null,
    val transportStarted: Boolean = false,
    val message: String? = null,
)
