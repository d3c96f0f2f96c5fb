/*
 * Two-value tier, FREE or PREMIUM, with no level between them.
 */
package com.prideno.vpnlite.model

enum class EntitlementTier {
    FREE,
    PREMIUM,
}
