package com.prideno.vpnlite

import android.app.DownloadManager
import android.content.DialogInterface
import com.prideno.vpnlite.telemetry.ElyDeviceIdentity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.backend.VpnliteBackendStub

class UpdateTelemetryTest : AppTest() {
    private fun events(type: String) = backend.telemetryPayloads.filter {
        it.getJSONArray("events").getJSONObject(0).getString("event_type") == type
    }

    @Test
    fun aNewerReleaseOffersTheUpdateAndDownloadsIt() {
        backend.release = VpnliteBackendStub.Release(2, "1.2.0", "Быстрее подключение")
        compose.activityRule.scenario.recreate()
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        val message = shadowOf(dialog).message.toString()
        assertTrue(message, "1.2.0" in message && "Быстрее подключение" in message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        assertEquals("${backend.url}/downloads/elyvpn-classic-2.apk", shadowOf(downloads.getRequest(0)).uri.toString())
    }

    @Test
    fun anEqualReleaseGivesNoDialog() {
        waitFor { events("APP_UPDATE_NOT_REQUIRED").isNotEmpty() }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun appStartedReachesTheTelemetryBackend() {
        waitFor { events("APP_STARTED").isNotEmpty() }
        val payload = events("APP_STARTED").last()
        assertEquals(ElyDeviceIdentity.getDeviceId(app), payload.getString("device_id"))
        assertEquals(ElyDeviceIdentity.sessionId, payload.getString("session_id"))
    }
}
