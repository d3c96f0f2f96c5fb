package com.prideno.vpnlite.data

object AdConfig {
    /**
     * Переключатель окружения для AdProvider.
     */
    const val USE_DEMO_ADS: Boolean = false

    /**
     * Prod Rewarded Ad Unit ID (Yandex).
     */
    const val YANDEX_PROD_REWARDED_AD_UNIT_ID: String = "YOUR_YANDEX_REWARDED_AD_UNIT_ID"

    /**
     * Локальный demo placeholder.
     */
    const val YANDEX_DEMO_REWARDED_AD_UNIT_ID: String = "demo-rewarded-yandex"

    /**
     * With demo ads off, a blank prod ID still falls back to the demo unit ID.
     */
    fun getRewardedAdUnitId(): String {
        return if (USE_DEMO_ADS) {
            YANDEX_DEMO_REWARDED_AD_UNIT_ID
        } else {
            YANDEX_PROD_REWARDED_AD_UNIT_ID.ifBlank { YANDEX_DEMO_REWARDED_AD_UNIT_ID }
        }
    }
}
