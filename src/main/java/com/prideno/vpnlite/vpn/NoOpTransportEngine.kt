/*
 * Implements TransportEngine with a start that always reports success and a stop that does
 * nothing.
 */
package com.prideno.vpnlite.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor

class NoOpTransportEngine : TransportEngine {
    override fun start(vpnService: VpnService, profile: VpnProfile, tunFd: ParcelFileDescriptor): Boolean {
        return true
    }

    override fun stop() {
    }
}
