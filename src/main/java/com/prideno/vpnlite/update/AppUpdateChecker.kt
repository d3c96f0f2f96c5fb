package com.prideno.vpnlite.update

import com.prideno.vpnlite.data.VpnliteBackendAccountApiRepository

object AppUpdateChecker {
    /**
     * Blocks while it asks the backend for the classic app's latest release; null on any failure.
     */
    fun checkClassic(): UpdateInfo? = runCatching {
        val api = VpnliteBackendAccountApiRepository()
        val json = api.getJson("${api.baseUrl}/api/vpnlite/app/update?app=classic")
        UpdateInfo(
            latest_version_code = json.getLong("latest_version_code"),
            version_name = json.optString("version_name", ""),
            changelog = json.optString("changelog", ""),
            force_update = json.optBoolean("force_update", false),
            apk_url = json.getString("apk_url"),
        )
    }.getOrNull()
}
