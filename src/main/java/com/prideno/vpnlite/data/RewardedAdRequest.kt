/*
 * Pairs a unique request number with the rewarded ad mode requested.
 */
package com.prideno.vpnlite.data

data class RewardedAdRequest(
    val id: Long,
    val mode: RewardedAdMode,
)
