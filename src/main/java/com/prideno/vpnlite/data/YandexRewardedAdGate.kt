/*
 * Loads and shows a rewarded ad from the Yandex Mobile Ads SDK and reports one of three outcomes:
 * reward earned, closed without reward, or grace when loading or showing keeps failing.
 * showRewardedAd reuses the cached ad or starts loadAndShowAd, and both load failures and show
 * failures go to handleTechnicalAdFailure, which schedules a delayed reload until the attempt
 * limit. rewardedAd, rewardedAdLoader and isLoading are shared between posted runnables and SDK
 * listener callbacks. destroy cancels pending retries and detaches listeners, so the owner calls
 * it on teardown.
 */
package com.prideno.vpnlite.data

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequestConfiguration
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener
import com.yandex.mobile.ads.rewarded.RewardedAdLoader

class YandexRewardedAdGate(
    private val adUnitId: String = AdConfig.YANDEX_DEMO_REWARDED_AD_UNIT_ID,
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * With 2 attempts, a first failure schedules one reload 700 ms later and a second failure ends
     * in onGraceAllowed.
     */
    private val maxLoadAttempts = 2
    private val retryDelayMs = 700L

    private var rewardedAdLoader: RewardedAdLoader? = null
    private var rewardedAd: RewardedAd? = null
    /**
     * Set in loadAndShowAd and cleared by either load callback or by destroy.
     */
    private var isLoading = false

    fun showRewardedAd(
        activity: Activity,
        onRewarded: () -> Unit,
        onClosedWithoutReward: () -> Unit,
        onGraceAllowed: () -> Unit,
    ) {
        // Posting moves the state checks and SDK calls onto the main looper, whatever thread the
        // caller is on.
        mainHandler.post {
            val cached = rewardedAd
            if (cached != null) {
                showLoadedAd(
                    activity = activity,
                    ad = cached,
                    attempt = 1,
                    onRewarded = onRewarded,
                    onClosedWithoutReward = onClosedWithoutReward,
                    onGraceAllowed = onGraceAllowed,
                )
                return@post
            }

            // A call arriving while a load is in flight returns without invoking any of its
            // callbacks; the running load reports only to the earlier caller's callbacks.
            if (isLoading) return@post

            loadAndShowAd(
                activity = activity,
                attempt = 1,
                onRewarded = onRewarded,
                onClosedWithoutReward = onClosedWithoutReward,
                onGraceAllowed = onGraceAllowed,
            )
        }
    }

    private fun loadAndShowAd(
        activity: Activity,
        attempt: Int,
        onRewarded: () -> Unit,
        onClosedWithoutReward: () -> Unit,
        onGraceAllowed: () -> Unit,
    ) {
        isLoading = true
        // The listener captures this call's activity, attempt number and callbacks, so the outcome
        // goes to the caller that started the load.
        val loader = RewardedAdLoader(activity).apply {
            setAdLoadListener(object : RewardedAdLoadListener {
                override fun onAdLoaded(ad: RewardedAd) {
                    isLoading = false
                    rewardedAd = ad
                    showLoadedAd(
                        activity = activity,
                        ad = ad,
                        attempt = attempt,
                        onRewarded = onRewarded,
                        onClosedWithoutReward = onClosedWithoutReward,
                        onGraceAllowed = onGraceAllowed,
                    )
                }

                override fun onAdFailedToLoad(adRequestError: AdRequestError) {
                    isLoading = false
                    rewardedAd = null
                    handleTechnicalAdFailure(
                        activity = activity,
                        attempt = attempt,
                        onRewarded = onRewarded,
                        onClosedWithoutReward = onClosedWithoutReward,
                        onGraceAllowed = onGraceAllowed,
                    )
                }
            })
        }
        // Holding the loader keeps it reachable while loading and lets destroy detach its
        // listener.
        rewardedAdLoader = loader

        val request = AdRequestConfiguration.Builder(adUnitId).build()
        loader.loadAd(request)
    }

    private fun showLoadedAd(
        activity: Activity,
        ad: RewardedAd,
        attempt: Int,
        onRewarded: () -> Unit,
        onClosedWithoutReward: () -> Unit,
        onGraceAllowed: () -> Unit,
    ) {
        // Local to one showing: onRewarded only records the reward, and the outcome is chosen on
        // dismissal, so reward then dismiss gives onRewarded and dismiss alone gives
        // onClosedWithoutReward.
        var rewardEarned = false

        ad.setAdEventListener(object : RewardedAdEventListener {
            override fun onAdShown() = Unit

            // A show failure uses the same attempt number as the load, so a cached ad failing at
            // attempt 1 leads to one fresh load at attempt 2.
            override fun onAdFailedToShow(adError: AdError) {
                destroyCurrentAd()
                handleTechnicalAdFailure(
                    activity = activity,
                    attempt = attempt,
                    onRewarded = onRewarded,
                    onClosedWithoutReward = onClosedWithoutReward,
                    onGraceAllowed = onGraceAllowed,
                )
            }

            override fun onAdDismissed() {
                // Clearing the cache makes the next showRewardedAd load a new ad instead of
                // showing a used one.
                destroyCurrentAd()
                if (rewardEarned) {
                    onRewarded()
                } else {
                    onClosedWithoutReward()
                }
            }

            override fun onAdClicked() = Unit

            override fun onAdImpression(data: ImpressionData?) = Unit

            override fun onRewarded(reward: Reward) {
                rewardEarned = true
            }
        })

        ad.show(activity)
    }

    // Retries loading until maxLoadAttempts is reached, then grants grace access.
    private fun handleTechnicalAdFailure(
        activity: Activity,
        attempt: Int,
        onRewarded: () -> Unit,
        onClosedWithoutReward: () -> Unit,
        onGraceAllowed: () -> Unit,
    ) {
        // Detaching the failed ad's listener first stops later events from it firing the callbacks
        // a second time.
        destroyCurrentAd()
        if (attempt < maxLoadAttempts) {
            mainHandler.postDelayed(
                {
                    loadAndShowAd(
                        activity = activity,
                        attempt = attempt + 1,
                        onRewarded = onRewarded,
                        onClosedWithoutReward = onClosedWithoutReward,
                        onGraceAllowed = onGraceAllowed,
                    )
                },
                retryDelayMs,
            )
        } else {
            onGraceAllowed()
        }
    }

    fun destroy() {
        // Drops a retry still waiting out retryDelayMs, so it cannot load and show after teardown.
        mainHandler.removeCallbacksAndMessages(null)
        // Cleanup is posted so it runs on the main thread; pending retries were already removed
        // above, so no new load starts once it has run.
        mainHandler.post {
            rewardedAdLoader?.setAdLoadListener(null)
            rewardedAdLoader = null
            destroyCurrentAd()
            isLoading = false
        }
    }

    private fun destroyCurrentAd() {
        rewardedAd?.setAdEventListener(null)
        rewardedAd = null
    }
}
