/*
 * Builds AccountStatus objects locally, with no network call, so callers get a backend-shaped
 * answer. The free profile has ads on, 120-minute sessions and one device and one session; the
 * premium profile has ads off, unlimited sessions and limits set by the plan. Both attach referral
 * stats derived from the email, and nothing is kept between calls.
 */
package com.prideno.vpnlite.data

import com.prideno.vpnlite.model.AccountStatus
import com.prideno.vpnlite.model.AdPolicy
import com.prideno.vpnlite.model.EntitlementTier
import com.prideno.vpnlite.model.PaymentProvider
import com.prideno.vpnlite.model.PlanType
import com.prideno.vpnlite.model.ReferralStats
import com.prideno.vpnlite.model.SessionPolicy

class AccountApiStubRepository {

    /**
     * Whatever the account may have bought, this always returns the free profile for the given
     * email.
     */
    fun fetchAccountStatus(email: String): AccountStatus {
        return freeStatus(email = email)
    }

    fun startPremiumPurchase(
        email: String,
        planType: PlanType
    ): AccountStatus {
        // The when is exhaustive over PlanType, so a new plan stops compilation until it gets a
        // branch; for premium plans the plan number sets both limits, e.g. PREMIUM_2 gives 2
        // devices and 2 active sessions.
        return when (planType) {
            PlanType.FREE_1 -> freeStatus(email)
            PlanType.PREMIUM_1 -> premiumStatus(email, PlanType.PREMIUM_1, devicesLimit = 1, activeSessionsLimit = 1)
            PlanType.PREMIUM_2 -> premiumStatus(email, PlanType.PREMIUM_2, devicesLimit = 2, activeSessionsLimit = 2)
            PlanType.PREMIUM_3 -> premiumStatus(email, PlanType.PREMIUM_3, devicesLimit = 3, activeSessionsLimit = 3)
        }
    }

    /**
     * One device and one session in use out of one allowed, ads required on both connect and
     * renewal, and renewal every 120 minutes, the same as the session length.
     */
    private fun freeStatus(email: String): AccountStatus {
        return AccountStatus(
            email = email,
            entitlementTier = EntitlementTier.FREE,
            devicesUsed = 1,
            devicesLimit = 1,
            activeSessions = 1,
            activeSessionsLimit = 1,
            paymentProvider = PaymentProvider.YOOKASSA.name.lowercase(),
            premiumSource = null,
            planType = PlanType.FREE_1,
            adsEnabled = true,
            adOnConnect = true,
            sessionDurationMinutes = 120,
            adPolicy = AdPolicy(
                enabled = true,
                adOnConnect = true,
                adOnSessionRenewal = true,
                renewalIntervalMinutes = 120
            ),
            sessionPolicy = SessionPolicy(
                sessionDurationMinutes = 120,
                unlimited = false,
                adRequiredOnConnect = true,
                adRequiredOnRenewal = true
            ),
            referralStats = buildReferralStats(email)
        )
    }

    /**
     * devicesUsed and activeSessions are always reported as 1 whatever the limits, and a 0-minute
     * session length is paired with unlimited = true and premiumSource "payment".
     */
    private fun premiumStatus(
        email: String,
        planType: PlanType,
        devicesLimit: Int,
        activeSessionsLimit: Int
    ): AccountStatus {
        return AccountStatus(
            email = email,
            entitlementTier = EntitlementTier.PREMIUM,
            devicesUsed = 1,
            devicesLimit = devicesLimit,
            activeSessions = 1,
            activeSessionsLimit = activeSessionsLimit,
            paymentProvider = PaymentProvider.YOOKASSA.name.lowercase(),
            premiumSource = "payment",
            planType = planType,
            adsEnabled = false,
            adOnConnect = false,
            sessionDurationMinutes = 0,
            adPolicy = AdPolicy(
                enabled = false,
                adOnConnect = false,
                adOnSessionRenewal = false,
                renewalIntervalMinutes = 0
            ),
            sessionPolicy = SessionPolicy(
                sessionDurationMinutes = 0,
                unlimited = true,
                adRequiredOnConnect = false,
                adRequiredOnRenewal = false
            ),
            referralStats = buildReferralStats(email)
        )
    }

    /**
     * All counters start at zero and the referral percent is 10; only the code and link depend on
     * the email.
     */
    private fun buildReferralStats(email: String): ReferralStats {
        val referralCode = buildReferralCode(email)
        return ReferralStats(
            referralCode = referralCode,
            referralLink = "https://vpn-app.example/r/$referralCode",
            referralsTotal = 0,
            referralsFree = 0,
            referralsPaid = 0,
            referralPercent = 10,
            totalEarnedRub = 0,
            balanceRub = 0,
            pendingRub = 0,
            availableForPlanRub = 0,
            availableForWithdrawRub = 0,
            withdrawEnabled = false
        )
    }

    /**
     * Trims and lowercases, keeps letters and digits, takes the first six and uppercases them
     * after ELY: Ab.12-cd@mail becomes ab12cdmail, then ab12cd, then ELYAB12CD. An email with no
     * letters or digits yields ELY000, and emails that share their first six such characters share
     * a code.
     */
    private fun buildReferralCode(email: String): String {
        val normalizedEmail = email.trim().lowercase()
        val sanitizedPrefix = normalizedEmail.filter { it.isLetterOrDigit() }.take(6).uppercase()
        return if (sanitizedPrefix.isBlank()) "ELY000" else "ELY$sanitizedPrefix"
    }
}
