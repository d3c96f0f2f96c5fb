/*
 * Minimal engine contract: connect to a host string, then disconnect.
 */
package com.prideno.vpnlite.vpn

interface VpnEngine {
    fun connect(serverHost: String)
    fun disconnect()
}
