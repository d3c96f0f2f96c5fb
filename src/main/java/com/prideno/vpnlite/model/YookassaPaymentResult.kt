/*
 * Immutable record of an order's payment outcome; the payment id, status and confirmation URL are
 * nullable, so callers must handle their absence.
 */
package com.prideno.vpnlite.model

data class YookassaPaymentResult(
    val orderId: Int,
    val amountRub: Int,
    val currency: String,
    val email: String,
    val planType: PlanType,
    val planCode: String,
    val yookassaPaymentId: String?,
    val paymentStatus: String?,
    val confirmationUrl: String?,
    val testMode: Boolean,
)
