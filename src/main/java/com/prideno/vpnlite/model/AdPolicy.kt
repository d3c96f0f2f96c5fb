/*
 * Groups ad settings into one value; by default every ad is off.
 */
package com.prideno.vpnlite.model

data class AdPolicy(
    val enabled: Boolean = false,
    val adOnConnect: Boolean = false,
    val adOnSessionRenewal: Boolean = false,
    val renewalIntervalMinutes: Int = 0,
)
