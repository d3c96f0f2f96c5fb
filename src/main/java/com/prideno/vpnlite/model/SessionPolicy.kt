/*
 * Session rules, with defaults of zero minutes, not unlimited, and no ad required on connect or
 * renewal.
 */
package com.prideno.vpnlite.model

data class SessionPolicy(
    val sessionDurationMinutes: Int = 0,
    val unlimited: Boolean = false,
    val adRequiredOnConnect: Boolean = false,
    val adRequiredOnRenewal: Boolean = false
)
