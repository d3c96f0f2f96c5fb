/*
 * Immutable snapshot of an account's tier, device and session usage against limits, payment and
 * premium details, and ad, session and referral settings.
 */
package com.prideno.vpnlite.model

/**
 * sessionDurationMinutes and the default AdPolicy and SessionPolicy each carry their own 120; none
 * is derived from another, so changing one leaves the others as they are.
 */
data class AccountStatus(
    val email: String,
    val entitlementTier: EntitlementTier,
    val devicesUsed: Int,
    val devicesLimit: Int,
    val activeSessions: Int,
    val activeSessionsLimit: Int,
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
