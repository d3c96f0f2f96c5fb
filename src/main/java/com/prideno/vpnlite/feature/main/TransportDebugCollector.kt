/*
 * Copies each new transport debug value into the main screen state, keeping every other field from
 * the current snapshot. Attached as a flow collector, it runs once per emitted value.
 */
package com.prideno.vpnlite.feature.main

import com.prideno.vpnlite.vpn.TransportDebugState

import kotlinx.coroutines.flow.FlowCollector

internal class TransportDebugCollector(private val viewModel: MainViewModel) : FlowCollector<TransportDebugState> {
    override suspend fun emit(value: TransportDebugState) {
        val current = viewModel._uiState.value
        // No field is recomputed here, unlike the account collector's ad flag.
        viewModel._uiState.value = viewModel.buildUiState(
            message = current.message,
            selectedServer = current.selectedServer,
            vpnState = current.vpnState,
            transportDebugState = value,
            accountUiState = current.accountUiState,
            deviceId = current.deviceId,
            adRequiredBeforeConnect = current.adRequiredBeforeConnect,
            renewalRequired = current.renewalRequired,
            renewalAvailable = current.renewalAvailable
        )
    }
}
