// Stand-in for the Yandex Mobile Ads SDK (rewarded ads), which no registry here serves: only the
// members that YandexRewardedAdGate uses. With no ad network every load fails, reported on the
// main looper as the SDK reports its callbacks, so the gate's own retry and grace run.
package com.yandex.mobile.ads.rewarded

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

interface Reward {
    val amount: Int
    val type: String
}

interface RewardedAd {
    fun setAdEventListener(listener: RewardedAdEventListener?)
    fun show(activity: Activity)
}

interface RewardedAdEventListener {
    fun onAdShown()
    fun onAdFailedToShow(adError: AdError)
    fun onAdDismissed()
    fun onAdClicked()
    fun onAdImpression(data: ImpressionData?)
    fun onRewarded(reward: Reward)
}

interface RewardedAdLoadListener {
    fun onAdLoaded(ad: RewardedAd)
    fun onAdFailedToLoad(adRequestError: AdRequestError)
}

class RewardedAdLoader(context: Context) {
    private val handler = Handler(Looper.getMainLooper())
    private var listener: RewardedAdLoadListener? = null

    fun setAdLoadListener(listener: RewardedAdLoadListener?) {
        this.listener = listener
    }

    fun loadAd(configuration: AdRequestConfiguration) {
        handler.post {
            listener?.onAdFailedToLoad(
                AdRequestError(AdRequestError.CODE_NO_FILL, "no ad network for ${configuration.adUnitId}")
            )
        }
    }
}
