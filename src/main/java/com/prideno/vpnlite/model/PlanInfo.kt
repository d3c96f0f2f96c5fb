/*
 * Immutable record of one subscription plan: its type, title, ruble price, period label, device
 * and session limits, ads flag and description.
 */
package com.prideno.vpnlite.model

data class PlanInfo(
    val type: PlanType,
    val title: String,
    val priceRub: Int,
    val periodTitle: String,
    val devicesLimit: Int,
    val activeSessionsLimit: Int,
    val adsEnabled: Boolean,
    val description: String
)
