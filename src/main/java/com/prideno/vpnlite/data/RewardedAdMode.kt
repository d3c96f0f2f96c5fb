/*
 * Two-value enum naming the rewarded-ad cases, CONNECT and RENEW.
 */
package com.prideno.vpnlite.data

enum class RewardedAdMode {
    CONNECT,
    RENEW
}
