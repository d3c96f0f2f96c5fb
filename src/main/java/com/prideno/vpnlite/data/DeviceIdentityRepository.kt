/*
 * Creates a random UUID device identity on first request and returns that same one afterwards,
 * held only in memory.
 */
package com.prideno.vpnlite.data

import com.prideno.vpnlite.model.DeviceIdentity
import java.util.UUID

class DeviceIdentityRepository {
    private var cached: DeviceIdentity? = null

    fun getOrCreate(): DeviceIdentity {
        cached?.let { return it }
        return DeviceIdentity(deviceId = UUID.randomUUID().toString()).also { cached = it }
    }
}
