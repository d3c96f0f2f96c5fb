/*
 * Holds a referral code and link, referral counts, the percent and ruble amounts. Every field has
 * a default, so a no-argument instance has zero counts and amounts, percent 10 and withdrawal off.
 */
package com.prideno.vpnlite.model

data class ReferralStats(
    val referralCode: String = "",
    val referralLink: String = "",

    val referralsTotal: Int = 0,
    val referralsFree: Int = 0,
    val referralsPaid: Int = 0,

    val referralPercent: Int = 10,

    val totalEarnedRub: Int = 0,
    val balanceRub: Int = 0,
    val pendingRub: Int = 0,

    val availableForPlanRub: Int = 0,
    val availableForWithdrawRub: Int = 0,
    val withdrawEnabled: Boolean = false
) {
    companion object {
        /**
         * Only calls the all-defaults constructor, so the result equals ReferralStats() under
         * data-class equality.
         */
        fun empty(): ReferralStats {
            return ReferralStats()
        }
    }
}
