/*
 * Process-wide holder of the VPN connection state, starting DISCONNECTED; setState replaces it and
 * observers collect the read-only flow.
 */
package com.prideno.vpnlite.vpn

import com.prideno.vpnlite.model.VpnConnectionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object VpnRuntimeStateStore {
    private val _state = MutableStateFlow(VpnConnectionState.DISCONNECTED)
    val state: StateFlow<VpnConnectionState> = _state.asStateFlow()

    fun setState(state: VpnConnectionState) {
        _state.value = state
    }
}
