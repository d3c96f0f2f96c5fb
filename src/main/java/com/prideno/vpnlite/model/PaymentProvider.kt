/*
 * Closed set of the two payment providers, YooKassa and CloudPayments.
 */
package com.prideno.vpnlite.model

enum class PaymentProvider {
    YOOKASSA,
    CLOUDPAYMENTS,
}
