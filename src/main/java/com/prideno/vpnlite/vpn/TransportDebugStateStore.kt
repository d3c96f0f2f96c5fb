/*
 * Process-wide holder of the latest transport debug snapshot; writers replace it whole, observers
 * collect the read-only flow, and clear resets to default values.
 */
package com.prideno.vpnlite.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object TransportDebugStateStore {
    private val _state = MutableStateFlow(TransportDebugState())
    val state: StateFlow<TransportDebugState> = _state.asStateFlow()

    fun setState(state: TransportDebugState) {
        _state.value = state
    }

    fun clear() {
        _state.value = TransportDebugState()
    }
}
