/*
 * Holds the chosen server id in memory only; it is null until set and is not shared between
 * instances.
 */
package com.prideno.vpnlite.data

class SelectedServerRepository {
    private var selectedServerId: String? = null

    fun getSelectedServerId(): String? = selectedServerId

    fun setSelectedServerId(serverId: String) {
        selectedServerId = serverId
    }
}
