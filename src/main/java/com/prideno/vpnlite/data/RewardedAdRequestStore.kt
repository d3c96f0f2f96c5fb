/*
 * Publishes at most one pending rewarded-ad request through a process-wide StateFlow. Each request
 * call replaces any earlier one, and consume clears it only if the given id still matches, so a
 * newer request survives a stale consume.
 */
package com.prideno.vpnlite.data

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object RewardedAdRequestStore {
    /**
     * Ids start at 1, so each request differs from the previous one even with the same mode, and
     * the flow emits it.
     */
    private val counter = AtomicLong(0)
    private val _request = MutableStateFlow<RewardedAdRequest?>(null)
    val request: StateFlow<RewardedAdRequest?> = _request.asStateFlow()

    fun requestConnectAd() {
        _request.value = RewardedAdRequest(counter.incrementAndGet(), RewardedAdMode.CONNECT)
    }

    fun requestRenewAd() {
        _request.value = RewardedAdRequest(counter.incrementAndGet(), RewardedAdMode.RENEW)
    }

    fun consume(id: Long) {
        if (_request.value?.id == id) {
            _request.value = null
        }
    }
}
