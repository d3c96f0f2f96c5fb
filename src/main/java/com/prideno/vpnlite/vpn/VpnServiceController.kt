/*
 * Sends start and stop commands to ElyVpnLiteService as Intents; the service decides what to do
 * from the action.
 */
package com.prideno.vpnlite.vpn

import android.content.Context
import android.content.Intent

class VpnServiceController(private val context: Context) {

    fun startVpn() {
        val intent = Intent(context, ElyVpnLiteService::class.java).apply {
            action = ElyVpnLiteService.ACTION_START
        }
        // A foreground start obliges the service to call startForeground shortly after it starts,
        // or the system stops it.
        context.startForegroundService(intent)
    }

    fun stopVpn() {
        val intent = Intent(context, ElyVpnLiteService::class.java).apply {
            action = ElyVpnLiteService.ACTION_STOP
        }
        context.startService(intent)
    }
}
