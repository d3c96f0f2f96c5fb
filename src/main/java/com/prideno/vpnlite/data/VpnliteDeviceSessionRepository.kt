package com.prideno.vpnlite.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Registers the device and starts, keeps and stops its VPN session on the backend, through the
 * account client's HTTP/JSON code. A refusal throws IllegalStateException carrying the backend's
 * error code, as the account and payment calls do.
 */
class VpnliteDeviceSessionRepository(
    private val api: VpnliteBackendAccountApiRepository = VpnliteBackendAccountApiRepository(),
) {
    suspend fun registerDevice(
        email: String,
        deviceId: String,
        deviceName: String,
        platform: String,
        appVersion: String,
    ): JSONObject = post(
        "devices/register",
        device(email, deviceId)
            .put("device_name", deviceName)
            .put("platform", platform)
            .put("app_version", appVersion),
    )

    suspend fun startSession(
        email: String,
        deviceId: String,
        serverId: String,
    ): JSONObject = post("sessions/start", device(email, deviceId).put("server_id", serverId))

    suspend fun stopSession(email: String, deviceId: String): JSONObject =
        post("sessions/stop", device(email, deviceId))

    suspend fun heartbeatSession(email: String, deviceId: String): JSONObject =
        post("sessions/heartbeat", device(email, deviceId))

    private fun device(email: String, deviceId: String): JSONObject =
        JSONObject().put("email", email.trim()).put("device_id", deviceId)

    private suspend fun post(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        api.postJson("${api.baseUrl}/api/vpnlite/$path", body.toString())
    }
}
