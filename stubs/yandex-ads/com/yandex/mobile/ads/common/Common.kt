// Stand-in for the Yandex Mobile Ads SDK (common types), which no registry here serves: only the
// members that YandexRewardedAdGate uses. There is no ad network behind it.
package com.yandex.mobile.ads.common

class AdError(val description: String)

class AdRequestError(val code: Int, val description: String) {
    companion object {
        const val CODE_NO_FILL = 4
    }
}

interface ImpressionData {
    val rawData: String
}

class AdRequestConfiguration private constructor(val adUnitId: String) {
    class Builder(private val adUnitId: String) {
        fun build(): AdRequestConfiguration = AdRequestConfiguration(adUnitId)
    }
}
