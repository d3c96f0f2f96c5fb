/*
 * Records when a session was granted and when it expires, as millisecond Long values, plus a
 * source label.
 */
package com.prideno.vpnlite.model

data class SessionGrant(
    val grantedAtMillis: Long,
    val expiresAtMillis: Long,
    val source: String
)
