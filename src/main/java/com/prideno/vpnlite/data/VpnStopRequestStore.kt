/*
 * Broadcasts stop requests to whoever collects requests; with no collector, or with its one buffer
 * slot full, a request is lost.
 */
package com.prideno.vpnlite.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object VpnStopRequestStore {
    private val _requests = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    val requests = _requests.asSharedFlow()

    fun requestStop() {
        _requests.tryEmit(Unit)
    }
}
