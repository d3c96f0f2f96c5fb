/*
 * Fixed catalogue of plans with their prices, device and session limits and ad flags. get maps
 * every PlanType to one of three PlanInfo values, and priceText builds its display string from
 * that lookup. PREMIUM_2 and PREMIUM_3 resolve to the same object, so premiumPlans offers two
 * choices.
 */
package com.prideno.vpnlite.model

object PlanCatalog {
    val freePlan = PlanInfo(
        type = PlanType.FREE_1,
        title = "Free",
        priceRub = 0,
        periodTitle = "бесплатно",
        devicesLimit = 1,
        activeSessionsLimit = 1,
        adsEnabled = true,
        description = "",
    )

    val premium1 = PlanInfo(
        type = PlanType.PREMIUM_1,
        title = "Premium Android",
        priceRub = 299,
        periodTitle = "месяц",
        devicesLimit = 1,
        activeSessionsLimit = 1,
        adsEnabled = false,
        description = "1 Android-устройство, без рекламы",
    )

    val premium2 = PlanInfo(
        type = PlanType.PREMIUM_2,
        title = "Premium Android + Windows",
        priceRub = 399,
        periodTitle = "месяц",
        devicesLimit = 2,
        activeSessionsLimit = 2,
        adsEnabled = false,
        description = "1 Android + 1 Windows, без рекламы",
    )

    // PREMIUM_3 shares the PREMIUM_2 plan.
    val premium3: PlanInfo = premium2

    /**
     * Holds premium1 and the shared Android + Windows plan, so it lists two plans, not three.
     */
    val premiumPlans: List<PlanInfo> = listOf(premium1, premium3)

    fun get(type: PlanType): PlanInfo = when (type) {
        PlanType.FREE_1 -> freePlan
        PlanType.PREMIUM_1 -> premium1
        PlanType.PREMIUM_2 -> premium2
        PlanType.PREMIUM_3 -> premium2
    }

    fun priceText(type: PlanType): String {
        val plan = get(type)
        // A price of zero or less shows as "0 ₽"; for example, PREMIUM_1 gives "299 ₽ / месяц".
        return if (plan.priceRub <= 0) "0 ₽" else "${plan.priceRub} ₽ / ${plan.periodTitle}"
    }
}
