/*
 * Wraps a device ID string in its own type; any string is accepted.
 */
package com.prideno.vpnlite.model

data class DeviceIdentity(
    val deviceId: String,
)
