/*
 * Holds, as one immutable value, what the main screen shows: plan tier, account, connection and
 * session state, selected server, remaining minutes, transport debug info and several boolean
 * flags.
 */
package com.prideno.vpnlite.feature.main

import com.prideno.vpnlite.model.AccountUiState
import com.prideno.vpnlite.model.EntitlementTier
import com.prideno.vpnlite.model.SessionGrant
import com.prideno.vpnlite.model.UserSessionState
import com.prideno.vpnlite.model.VpnConnectionState
import com.prideno.vpnlite.model.VpnServer
import com.prideno.vpnlite.vpn.TransportDebugState

/**
 * The defaults make MainUiState() a complete initial state: free tier, disconnected, expired
 * session, no server. Paired flags such as deviceSlotAvailable and deviceLimitReached are separate
 * fields, so nothing here keeps them consistent.
 */
data class MainUiState(
    val appTitle: String = "Ely VPN Lite",
    val entitlementTier: EntitlementTier = EntitlementTier.FREE,
    val accountUiState: AccountUiState = AccountUiState(),
    val vpnState: VpnConnectionState = VpnConnectionState.DISCONNECTED,
    val sessionGrant: SessionGrant? = null,
    val selectedServer: VpnServer? = null,
    val message: String? = null,
    val userSessionState: UserSessionState = UserSessionState.EXPIRED,
    val remainingMinutes: Long = 0L,
    val transportDebugState: TransportDebugState = TransportDebugState(),
    val deviceId: String = "",
    val adRequiredBeforeConnect: Boolean = false,
    val renewalRequired: Boolean = false,
    val renewalAvailable: Boolean = false,
    val deviceSlotAvailable: Boolean = true,
    val deviceLimitReached: Boolean = false,
    val sessionSlotAvailable: Boolean = true,
    val activeSessionLimitReached: Boolean = false,
)
