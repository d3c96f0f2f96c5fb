/*
 * Persists a single session activation in a private SharedPreferences file and rebuilds it on
 * read. save overwrites every key, get returns null unless the required fields are present and
 * valid, and clear wipes the whole file. Only one activation is kept at a time.
 */
package com.prideno.vpnlite.data

import android.content.Context

class SessionActivationStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("ely_vpn_session_activation", Context.MODE_PRIVATE)

    fun save(activation: VpnSessionActivation) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following get already sees the new values.
        prefs.edit()
            .putString(KEY_VPN_UUID, activation.vpnUuid)
            .putString(KEY_SERVER, activation.server)
            .putInt(KEY_SERVER_PORT, activation.serverPort)
            .putString(KEY_WS_PATH, activation.wsPath)
            .putString(KEY_SNI, activation.sni)
            .putString(KEY_HOST_HEADER, activation.hostHeader)
            .apply()
    }

    fun get(): VpnSessionActivation? {
        // UUID, server, a positive port and the path are required; a missing or blank value for
        // any of them, or the default port of 0, makes get return null.
        val vpnUuid = prefs.getString(KEY_VPN_UUID, null)?.ifBlank { null } ?: return null
        val server = prefs.getString(KEY_SERVER, null)?.ifBlank { null } ?: return null
        val serverPort = prefs.getInt(KEY_SERVER_PORT, 0).takeIf { it > 0 } ?: return null
        val wsPath = prefs.getString(KEY_WS_PATH, null)?.ifBlank { null } ?: return null
        // SNI falls back to the server and the Host header falls back to the SNI, so with both
        // blank and a server of host-a, both become host-a.
        val sni = prefs.getString(KEY_SNI, null)?.ifBlank { null } ?: server
        val hostHeader = prefs.getString(KEY_HOST_HEADER, null)?.ifBlank { null } ?: sni
        return VpnSessionActivation(vpnUuid, server, serverPort, wsPath, sni, hostHeader)
    }

    fun clear() {
        // Removes every key in this preferences file, not only the ones written by save.
        prefs.edit().clear().apply()
    }

    companion object {
        private const val KEY_VPN_UUID = "vpn_uuid"
        private const val KEY_SERVER = "server"
        private const val KEY_SERVER_PORT = "server_port"
        private const val KEY_WS_PATH = "ws_path"
        private const val KEY_SNI = "sni"
        private const val KEY_HOST_HEADER = "host_header"
    }
}
