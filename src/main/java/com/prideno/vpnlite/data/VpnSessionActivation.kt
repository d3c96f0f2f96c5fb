/*
 * Holds the session connection settings that SessionActivationStore saves and reads back.
 */
package com.prideno.vpnlite.data

data class VpnSessionActivation(
    val vpnUuid: String,
    val server: String,
    val serverPort: Int,
    val wsPath: String,
    val sni: String,
    val hostHeader: String,
)
