/*
 * Immutable account-screen state whose defaults describe a logged-out free user, matching
 * PlanCatalog.freePlan's one device, one session and ads on; ad settings appear both as flat
 * fields and inside adPolicy, and nothing here keeps them in step.
 */
package com.prideno.vpnlite.model

data class AccountUiState(
    val isLoggedIn: Boolean = false,
    val email: String? = null,
    val devicesUsed: Int = 0,
    val devicesLimit: Int = 1,
    val activeSessions: Int = 0,
    val activeSessionsLimit: Int = 1,
    val paymentProvider: String? = null,
    val premiumSource: String? = null,
    val premiumUntil: String? = null,
    val planType: PlanType = PlanType.FREE_1,
    val adsEnabled: Boolean = true,
    val adOnConnect: Boolean = true,
    val sessionDurationMinutes: Int = 120,
    val adPolicy: AdPolicy = AdPolicy(true, true, true, 120),
    val sessionPolicy: SessionPolicy = SessionPolicy(120, false, true, true),
    val referralStats: ReferralStats = ReferralStats.empty(),
)
