/*
 * Writes each emitted VPN connection state into the main screen state, copying every other field,
 * including the message and ad requirement, unchanged from the current snapshot.
 */
package com.prideno.vpnlite.feature.main

import com.prideno.vpnlite.model.VpnConnectionState

import kotlinx.coroutines.flow.FlowCollector

internal class VpnStateCollector(private val viewModel: MainViewModel) : FlowCollector<VpnConnectionState> {
    override suspend fun emit(value: VpnConnectionState) {
        val current = viewModel._uiState.value
        // The ad requirement is kept as is here, so a connection change alone never alters it.
        viewModel._uiState.value = viewModel.buildUiState(
            message = current.message,
            selectedServer = current.selectedServer,
            vpnState = value,
            transportDebugState = current.transportDebugState,
            accountUiState = current.accountUiState,
            deviceId = current.deviceId,
            adRequiredBeforeConnect = current.adRequiredBeforeConnect,
            renewalRequired = current.renewalRequired,
            renewalAvailable = current.renewalAvailable
        )
    }
}
