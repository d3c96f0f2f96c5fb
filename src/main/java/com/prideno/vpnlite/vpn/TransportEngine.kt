/*
 * Contract for a transport that runs a VPN profile over a tunnel descriptor; start reports success
 * as a Boolean.
 */
package com.prideno.vpnlite.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor

interface TransportEngine {
    fun start(
        vpnService: VpnService,
        profile: VpnProfile,
        tunFd: ParcelFileDescriptor,
    ): Boolean

    fun stop()
}
