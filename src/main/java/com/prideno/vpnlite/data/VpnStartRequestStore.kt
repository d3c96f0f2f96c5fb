/*
 * Signals VPN start requests process-wide as increasing ids, with 0 meaning none pending. consume
 * clears only a matching id, so a newer request survives a stale consume.
 */
package com.prideno.vpnlite.data

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object VpnStartRequestStore {
    private val counter = AtomicLong(0)
    private val _requestId = MutableStateFlow(0L)
    val requestId: StateFlow<Long> = _requestId.asStateFlow()

    fun requestStart() { _requestId.value = counter.incrementAndGet() }
    fun consume(id: Long) { if (_requestId.value == id) _requestId.value = 0L }
}
