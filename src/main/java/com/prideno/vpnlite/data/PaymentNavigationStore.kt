/*
 * Process-wide single slot for a payment confirmation URL. openPaymentUrl replaces any URL not yet
 * consumed, and consumePaymentUrl resets the slot to null.
 */
package com.prideno.vpnlite.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PaymentNavigationStore {
    private val _confirmationUrl = MutableStateFlow<String?>(null)
    val confirmationUrl: StateFlow<String?> = _confirmationUrl.asStateFlow()

    fun openPaymentUrl(url: String) {
        _confirmationUrl.value = url
    }

    fun consumePaymentUrl() {
        _confirmationUrl.value = null
    }
}
