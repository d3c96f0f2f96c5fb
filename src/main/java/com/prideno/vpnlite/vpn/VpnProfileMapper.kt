/*
 * Builds a VpnProfile from a server entry, taking only its id, name, port and uuid; host,
 * WebSocket path, TLS name and Host header are fixed literals.
 */
package com.prideno.vpnlite.vpn

import com.prideno.vpnlite.model.VpnServer

class VpnProfileMapper {

    fun map(server: VpnServer): VpnProfile {
        return VpnProfile(
            serverId = server.id,
            serverName = server.name,
            host = "203.0.113.10",
            port = server.port,
            uuid = server.uuid,
            wsPath = "/ws",
            tlsServerName = "edge.example",
            wsHostHeader = "edge.example",
        )
    }
}
