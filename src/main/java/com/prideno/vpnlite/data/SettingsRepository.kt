/*
 * Exposes fixed support contact and policy page values as plain properties.
 */
package com.prideno.vpnlite.data

class SettingsRepository {
    val supportEmail = "support@provider.example"
    val privacyUrl = "https://provider.example/privacy"
    val termsUrl = "https://provider.example/terms"
}
