/*
 * Tracks the current access grant in a StateFlow and derives from it whether the session is active
 * and how many minutes remain. Free and ad-reward grants last two hours from the moment of issue,
 * while premium grants use Long.MAX_VALUE as their expiry so they never lapse on their own.
 * ensureInitialGrant seeds a grant from the current tier once, refreshForTier reacts to tier
 * changes afterwards, and expireNow ends the current grant without removing it.
 */
package com.prideno.vpnlite.data

import com.prideno.vpnlite.model.EntitlementTier
import com.prideno.vpnlite.model.SessionGrant
import com.prideno.vpnlite.model.UserSessionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SessionManager(private val entitlementRepository: EntitlementRepository) {
    private val _sessionGrant = MutableStateFlow<SessionGrant?>(null)
    val sessionGrant: StateFlow<SessionGrant?> = _sessionGrant.asStateFlow()

    companion object {
        const val FREE_SESSION_DURATION_MS = 2L * 60L * 60L * 1000L // 2 hours
    }

    /**
     * Does nothing once any grant exists, even an expired one, so later tier changes must go
     * through refreshForTier.
     */
    fun ensureInitialGrant() {
        if (_sessionGrant.value != null) return
        when (entitlementRepository.getCurrentTier()) {
            EntitlementTier.FREE -> grantFreeDefault()
            EntitlementTier.PREMIUM -> grantPremium()
        }
    }

    fun refreshForTier(tier: EntitlementTier) {
        when (tier) {
            EntitlementTier.FREE -> {
                val current = _sessionGrant.value
                // Keep an existing free grant; only replace a missing or premium one
                if (current == null || current.source == "premium") grantFreeDefault()
            }
            // Premium always issues a fresh grant, replacing any free or ad-reward one.
            EntitlementTier.PREMIUM -> grantPremium()
        }
    }

    /** Free users get a 2-hour window. */
    fun grantFreeDefault() {
        val now = System.currentTimeMillis()
        _sessionGrant.value = SessionGrant(
            grantedAtMillis = now,
            expiresAtMillis = now + FREE_SESSION_DURATION_MS,
            source = "free_default"
        )
    }

    /**
     * Same two-hour length as the default grant; refreshForTier with FREE keeps this grant because
     * only a premium source is replaced.
     */
    fun grantFreeAdRenewal() {
        val now = System.currentTimeMillis()
        _sessionGrant.value = SessionGrant(now, now + FREE_SESSION_DURATION_MS, "ad_reward")
    }

    fun grantPremium() {
        val now = System.currentTimeMillis()
        _sessionGrant.value = SessionGrant(now, Long.MAX_VALUE, "premium")
    }

    fun getSessionState(): UserSessionState {
        val grant = _sessionGrant.value ?: return UserSessionState.EXPIRED
        // An expiry equal to the current time already counts as expired.
        return if (grant.expiresAtMillis > System.currentTimeMillis()) UserSessionState.ACTIVE else UserSessionState.EXPIRED
    }

    fun isSessionActive(): Boolean = getSessionState() == UserSessionState.ACTIVE

    fun getRemainingMinutes(): Long {
        val grant = _sessionGrant.value ?: return 0
        if (grant.expiresAtMillis == Long.MAX_VALUE) return Long.MAX_VALUE  // premium: no limit
        val remaining = grant.expiresAtMillis - System.currentTimeMillis()
        // Integer division rounds down: 119999 ms left gives 1 minute, and any non-positive
        // remainder gives 0.
        return if (remaining <= 0) 0 else remaining / (60 * 1000)
    }

    /** Forces session expiry immediately. */
    fun expireNow() {
        // With no grant this stays null; a premium grant also ends, and getRemainingMinutes then
        // returns 0 instead of Long.MAX_VALUE.
        _sessionGrant.value = _sessionGrant.value?.copy(
            expiresAtMillis = System.currentTimeMillis() - 1L
        )
    }
}
