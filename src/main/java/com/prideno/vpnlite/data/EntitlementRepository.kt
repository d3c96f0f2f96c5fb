/*
 * Holds the current entitlement tier in a StateFlow that starts at FREE; setTier publishes to
 * collectors, getCurrentTier reads synchronously, and nothing is persisted.
 */
package com.prideno.vpnlite.data

import com.prideno.vpnlite.model.EntitlementTier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class EntitlementRepository {
    private val _tier = MutableStateFlow(EntitlementTier.FREE)
    val tier: StateFlow<EntitlementTier> = _tier.asStateFlow()

    fun setTier(tier: EntitlementTier) {
        _tier.value = tier
    }

    fun getCurrentTier(): EntitlementTier = _tier.value
}
