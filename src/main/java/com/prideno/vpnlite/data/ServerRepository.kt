/*
 * Supplies a fixed in-code server list and looks servers up by tier or by id, returning null when
 * nothing matches.
 */
package com.prideno.vpnlite.data

import com.prideno.vpnlite.model.EntitlementTier
import com.prideno.vpnlite.model.VpnServer

class ServerRepository {
    val servers = listOf(
        VpnServer("free-1", "Fast 1", "edge1.provider.example", 443, "/ws", true, EntitlementTier.FREE, 100, "DE", true, "REPLACE_WITH_REAL_UUID_FREE_1", "edge1.provider.example", "edge1.provider.example"),
        VpnServer("premium-1", "Stable Premium", "edge2.provider.example", 443, "/ws", true, EntitlementTier.PREMIUM, 100, "NL", true, "REPLACE_WITH_REAL_UUID_PREMIUM_1", "edge2.provider.example", "edge2.provider.example"),
        VpnServer("free-2", "Fast 2", "edge3.provider.example", 443, "/ws", true, EntitlementTier.FREE, 80, "US", true, "REPLACE_WITH_REAL_UUID_FREE_2", "edge3.provider.example", "edge3.provider.example")
    )

    /**
     * Returns the first server for the tier in list order, so FREE yields free-1 rather than
     * free-2, and PREMIUM yields premium-1.
     */
    fun getDefaultServerForTier(tier: EntitlementTier): VpnServer? {
        return when (tier) {
            EntitlementTier.FREE -> servers.firstOrNull { it.tier == EntitlementTier.FREE }
            EntitlementTier.PREMIUM -> servers.firstOrNull { it.tier == EntitlementTier.PREMIUM }
        }
    }

    /**
     * Ids are matched exactly; if two entries shared an id, the earlier one would win.
     */
    fun findById(id: String): VpnServer? = servers.firstOrNull { it.id == id }
}
