/*
 * Names the three outcomes a renewal by ad can end in.
 */
package com.prideno.vpnlite.model

enum class AdRenewalResult {
    SUCCESS,
    CANCELLED,
    FAILED,
}
