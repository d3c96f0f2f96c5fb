package com.prideno.vpnlite.update

/**
 * The latest release of the classic app, named as the backend's JSON names it.
 */
data class UpdateInfo(
    val latest_version_code: Long,
    val version_name: String,
    val changelog: String,
    val force_update: Boolean,
    val apk_url: String,
)
