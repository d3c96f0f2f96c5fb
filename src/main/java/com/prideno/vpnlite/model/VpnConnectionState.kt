/*
 * Lists four connection states, keeping ERROR as a separate value from DISCONNECTED.
 */
package com.prideno.vpnlite.model

enum class VpnConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR
}
