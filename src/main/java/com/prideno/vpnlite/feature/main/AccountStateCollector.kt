/*
 * Applies each account update to the main screen state: a logged-in account using more devices
 * than its limit triggers a VPN stop request, then the state is rebuilt with the new account and a
 * recomputed ad requirement.
 */
package com.prideno.vpnlite.feature.main

import com.prideno.vpnlite.data.VpnStopRequestStore
import com.prideno.vpnlite.model.AccountUiState

import kotlinx.coroutines.flow.FlowCollector

internal class AccountStateCollector(private val viewModel: MainViewModel) : FlowCollector<AccountUiState> {
    override suspend fun emit(value: AccountUiState) {
        val current = viewModel._uiState.value
        // Too many devices in use: ask the running VPN to stop
        if (value.isLoggedIn && value.devicesUsed > value.devicesLimit) {
            // The check is strictly greater, so 3 used of 2 allowed requests a stop while 2 of 2
            // does not, and logged-out values never do.
            VpnStopRequestStore.requestStop()
        }
        viewModel._uiState.value = viewModel.buildUiState(
            message = current.message,
            selectedServer = current.selectedServer,
            vpnState = current.vpnState,
            transportDebugState = current.transportDebugState,
            accountUiState = value,
            deviceId = current.deviceId,
            adRequiredBeforeConnect = viewModel.shouldRequireAdBeforeConnect(value),
            renewalRequired = current.renewalRequired,
            renewalAvailable = current.renewalAvailable
        )
    }
}
