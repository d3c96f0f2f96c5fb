package com.prideno.vpnlite.data

import com.prideno.vpnlite.model.AdRenewalResult

/**
 * Local-only gate для продолжения сессии.
 */
class FakeAdGate {
    /**
     * Always returns SUCCESS without showing any ad.
     */
    fun showAdAndGrantContinuation(): AdRenewalResult {
        return AdRenewalResult.SUCCESS
    }
}
