/*
 * Two-value session status: ACTIVE or EXPIRED, with no third value for pending or unknown
 * sessions.
 */
package com.prideno.vpnlite.model

enum class UserSessionState {
    ACTIVE,
    EXPIRED
}
