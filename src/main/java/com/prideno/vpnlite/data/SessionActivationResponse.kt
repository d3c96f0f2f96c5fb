/*
 * Carries one session's connection settings: UUID, server endpoint, port, WebSocket path, SNI and
 * Host header.
 */
package com.prideno.vpnlite.data

data class SessionActivationResponse(
    val vpnUuid: String,
    val server: String,
    val serverPort: Int,
    val wsPath: String,
    val sni: String,
    val hostHeader: String,
)
