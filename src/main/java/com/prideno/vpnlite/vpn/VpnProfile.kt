/*
 * Connection settings for one server, with default tunnel address, MTU and DNS resolver that
 * callers may override.
 */
package com.prideno.vpnlite.vpn

data class VpnProfile(
    val serverId: String,
    val serverName: String,
    val host: String,
    val port: Int,
    val uuid: String,
    val wsPath: String,
    val tlsServerName: String,
    val wsHostHeader: String,
    val localTunAddress: String = "10.7.0.2/30",
    val mtu: Int = 1400,
    val dnsServer: String = "1.1.1.1",
)
