/*
 * Enumerates the four plan kinds that a PlanInfo can carry in its type field.
 */
package com.prideno.vpnlite.model

enum class PlanType {
    FREE_1,
    PREMIUM_1,
    PREMIUM_2,
    PREMIUM_3
}
