/*
 * Keeps the account as a StateFlow of AccountUiState, mirrored into private SharedPreferences so
 * it survives restarts. The flow is seeded from storage at construction, and each mutation sets
 * the flow and then writes through saveAccount, which clears storage unless the state is logged in
 * with an email. Only scalar fields are stored: ad and session policies are rebuilt from the plan
 * on load, and referral stats come back empty.
 */
package com.prideno.vpnlite.data

import android.content.Context
import android.content.SharedPreferences
import com.prideno.vpnlite.model.AccountStatus
import com.prideno.vpnlite.model.AccountUiState
import com.prideno.vpnlite.model.AdPolicy
import com.prideno.vpnlite.model.EntitlementTier
import com.prideno.vpnlite.model.PlanType
import com.prideno.vpnlite.model.ReferralStats
import com.prideno.vpnlite.model.SessionPolicy
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AccountRepository(
    context: Context
) {
    private val prefs: SharedPreferences =
        context.applicationContext
            .getSharedPreferences("ely_account_session", Context.MODE_PRIVATE)
    /**
     * loadSavedAccount reads prefs during property initialisation, so prefs must stay declared
     * above this line or it would still be uninitialised here.
     */
    private val _accountState = MutableStateFlow(loadSavedAccount())
    val accountState: StateFlow<AccountUiState> = _accountState.asStateFlow()

    fun getCurrentAccountState(): AccountUiState = _accountState.value

    /**
     * Clears every key in this preferences file and falls back to the logged-out free state with
     * no email.
     */
    fun signOut() {
        prefs.edit().clear().apply()
        _accountState.value = freeAccount()
    }

    /**
     * Negative counts are clamped to 0, e.g. activeSessions = -1 becomes 0, and limits are not
     * checked. When logged out, the new state is still published, but saveAccount wipes prefs
     * instead of saving it.
     */
    fun updateUsage(
        devicesUsed: Int,
        activeSessions: Int
    ) {
        val updatedState = _accountState.value.copy(
            devicesUsed = devicesUsed.coerceAtLeast(0),
            activeSessions = activeSessions.coerceAtLeast(0)
        )
        _accountState.value = updatedState
        saveAccount(updatedState)
    }

    /**
     * Replaces the whole state and marks it logged in; entitlementTier is not copied, and
     * buildStubStatus later derives the tier from planType instead.
     */
    fun updateFromAccountStatus(status: AccountStatus) {
        val updatedState = AccountUiState(
            isLoggedIn = true,
            email = status.email,
            devicesUsed = status.devicesUsed,
            devicesLimit = status.devicesLimit,
            activeSessions = status.activeSessions,
            activeSessionsLimit = status.activeSessionsLimit,
            paymentProvider = status.paymentProvider,
            premiumSource = status.premiumSource,
            premiumUntil = status.premiumUntil,
            planType = status.planType,
            adsEnabled = status.adsEnabled,
            adOnConnect = status.adOnConnect,
            sessionDurationMinutes = status.sessionDurationMinutes,
            adPolicy = status.adPolicy,
            sessionPolicy = status.sessionPolicy,
            referralStats = status.referralStats
        )
        _accountState.value = updatedState
        saveAccount(updatedState)
    }

    fun buildStubStatus(): AccountStatus? {
        val state = _accountState.value
        // A logged-out state has a null email, so the caller gets null instead of a status.
        val email = state.email ?: return null
        return AccountStatus(
            email = email,
            entitlementTier = if (state.planType == PlanType.FREE_1) {
                EntitlementTier.FREE
            } else {
                EntitlementTier.PREMIUM
            },
            devicesUsed = state.devicesUsed,
            devicesLimit = state.devicesLimit,
            activeSessions = state.activeSessions,
            activeSessionsLimit = state.activeSessionsLimit,
            paymentProvider = state.paymentProvider ?: "yookassa",
            premiumSource = state.premiumSource,
            premiumUntil = state.premiumUntil,
            planType = state.planType,
            adsEnabled = state.adsEnabled,
            adOnConnect = state.adOnConnect,
            sessionDurationMinutes = state.sessionDurationMinutes,
            adPolicy = state.adPolicy,
            sessionPolicy = state.sessionPolicy,
            referralStats = state.referralStats
        )
    }

    private fun saveAccount(accountState: AccountUiState) {
        // putString with a null value removes that key, so a null paymentProvider, premiumSource
        // or premiumUntil leaves no entry, and loading then uses its default.
        if (accountState.isLoggedIn && !accountState.email.isNullOrBlank()) {
            prefs.edit()
                .putBoolean(KEY_IS_LOGGED_IN, accountState.isLoggedIn)
                .putString(KEY_EMAIL, accountState.email)
                .putString(KEY_PLAN_TYPE, accountState.planType.name)
                .putString(KEY_PAYMENT_PROVIDER, accountState.paymentProvider)
                .putString(KEY_PREMIUM_SOURCE, accountState.premiumSource)
                .putString(KEY_PREMIUM_UNTIL, accountState.premiumUntil)
                .putInt(KEY_DEVICES_USED, accountState.devicesUsed)
                .putInt(KEY_DEVICES_LIMIT, accountState.devicesLimit)
                .putInt(KEY_ACTIVE_SESSIONS, accountState.activeSessions)
                .putInt(KEY_ACTIVE_SESSIONS_LIMIT, accountState.activeSessionsLimit)
                .putBoolean(KEY_ADS_ENABLED, accountState.adsEnabled)
                .putBoolean(KEY_AD_ON_CONNECT, accountState.adOnConnect)
                .putInt(KEY_SESSION_DURATION_MINUTES, accountState.sessionDurationMinutes)
                .apply()
        } else {
            // A logged-out or email-less state leaves no account data behind, so the next load
            // returns the free account.
            prefs.edit().clear().apply()
        }
    }

    private fun loadSavedAccount(): AccountUiState {
        val isLoggedIn = prefs.getBoolean(KEY_IS_LOGGED_IN, false)
        val email = prefs.getString(KEY_EMAIL, null)
        // Both the flag and a non-blank email are needed; if either is missing, the logged-out
        // free state is used.
        if (!isLoggedIn || email.isNullOrBlank()) {
            return freeAccount()
        }

        // An unknown or renamed plan name makes valueOf throw, and runCatching turns that into
        // FREE_1 so construction does not fail.
        val restoredPlan = runCatching {
            PlanType.valueOf(prefs.getString(KEY_PLAN_TYPE, PlanType.FREE_1.name) ?: PlanType.FREE_1.name)
        }.getOrDefault(PlanType.FREE_1)
        val isPremium = restoredPlan != PlanType.FREE_1

        return AccountUiState(
            isLoggedIn = true,
            email = email,
            devicesUsed = prefs.getInt(KEY_DEVICES_USED, 0),
            devicesLimit = prefs.getInt(KEY_DEVICES_LIMIT, if (isPremium) 3 else 1),
            activeSessions = prefs.getInt(KEY_ACTIVE_SESSIONS, 0),
            activeSessionsLimit = prefs.getInt(KEY_ACTIVE_SESSIONS_LIMIT, if (isPremium) 3 else 1),
            paymentProvider = prefs.getString(
                KEY_PAYMENT_PROVIDER,
                if (isPremium) "yookassa" else null
            ),
            premiumSource = prefs.getString(KEY_PREMIUM_SOURCE, null),
            premiumUntil = prefs.getString(KEY_PREMIUM_UNTIL, null),
            planType = restoredPlan,
            adsEnabled = prefs.getBoolean(KEY_ADS_ENABLED, !isPremium),
            adOnConnect = prefs.getBoolean(KEY_AD_ON_CONNECT, !isPremium),
            sessionDurationMinutes = prefs.getInt(KEY_SESSION_DURATION_MINUTES, if (isPremium) 0 else 120),
            adPolicy = if (isPremium) premiumAdPolicy() else freeAdPolicy(),
            sessionPolicy = if (isPremium) premiumSessionPolicy() else freeSessionPolicy(),
            referralStats = ReferralStats.empty()
        )
    }

    /**
     * Logged-out baseline used at startup, after sign-out and when stored data is incomplete: zero
     * usage, single-device limits, ads on and 120-minute sessions.
     */
    private fun freeAccount(): AccountUiState {
        return AccountUiState(
            isLoggedIn = false,
            email = null,
            devicesUsed = 0,
            devicesLimit = 1,
            activeSessions = 0,
            activeSessionsLimit = 1,
            paymentProvider = null,
            premiumSource = null,
            premiumUntil = null,
            planType = PlanType.FREE_1,
            adsEnabled = true,
            adOnConnect = true,
            sessionDurationMinutes = 120,
            adPolicy = freeAdPolicy(),
            sessionPolicy = freeSessionPolicy(),
            referralStats = ReferralStats.empty()
        )
    }

    private fun freeAdPolicy(): AdPolicy {
        return AdPolicy(
            enabled = true,
            adOnConnect = true,
            adOnSessionRenewal = true,
            renewalIntervalMinutes = 120
        )
    }

    private fun premiumAdPolicy(): AdPolicy {
        return AdPolicy(
            enabled = false,
            adOnConnect = false,
            adOnSessionRenewal = false,
            renewalIntervalMinutes = 0
        )
    }

    private fun freeSessionPolicy(): SessionPolicy {
        return SessionPolicy(
            sessionDurationMinutes = 120,
            unlimited = false,
            adRequiredOnConnect = true,
            adRequiredOnRenewal = true
        )
    }

    /**
     * Premium sessions are unlimited with a 0-minute duration and need no ad at any point.
     */
    private fun premiumSessionPolicy(): SessionPolicy {
        return SessionPolicy(
            sessionDurationMinutes = 0,
            unlimited = true,
            adRequiredOnConnect = false,
            adRequiredOnRenewal = false
        )
    }

    /**
     * Preference key names; renaming one leaves data stored under the old name unread, so that
     * field loads as its default.
     */
    private companion object {
        private const val KEY_IS_LOGGED_IN = "isLoggedIn"
        private const val KEY_EMAIL = "email"
        private const val KEY_PLAN_TYPE = "planType"
        private const val KEY_PAYMENT_PROVIDER = "paymentProvider"
        private const val KEY_PREMIUM_SOURCE = "premiumSource"
        private const val KEY_PREMIUM_UNTIL = "premiumUntil"
        private const val KEY_DEVICES_USED = "devicesUsed"
        private const val KEY_DEVICES_LIMIT = "devicesLimit"
        private const val KEY_ACTIVE_SESSIONS = "activeSessions"
        private const val KEY_ACTIVE_SESSIONS_LIMIT = "activeSessionsLimit"
        private const val KEY_ADS_ENABLED = "adsEnabled"
        private const val KEY_AD_ON_CONNECT = "adOnConnect"
        private const val KEY_SESSION_DURATION_MINUTES = "sessionDurationMinutes"
    }
}
