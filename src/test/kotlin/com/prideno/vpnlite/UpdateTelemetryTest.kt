/*
 * Exercises the update flow and start-up telemetry against the test backend. A newer release shows
 * a dialog whose positive button queues a DownloadManager request, and the completed download is
 * handed to the installer through the app's FileProvider. An equal release only reports
 * APP_UPDATE_NOT_REQUIRED, and APP_STARTED carries this device's id and session id.
 */
package com.prideno.vpnlite

import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import androidx.lifecycle.Lifecycle
import com.prideno.vpnlite.telemetry.ElyDeviceIdentity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.util.ReflectionHelpers
import stubs.backend.VpnliteBackendStub

class UpdateTelemetryTest : AppTest() {
    /**
     * Only the first event of each payload is matched, so a type that sits later in a payload's
     * events array is not counted.
     */
    private fun events(type: String) = backend.telemetryPayloads.filter {
        it.getJSONArray("events").getJSONObject(0).getString("event_type") == type
    }

    @Test
    fun aNewerReleaseOffersTheUpdateDownloadsAndInstallsIt() {
        backend.release = VpnliteBackendStub.Release(2, "1.2.0", "Быстрее подключение")
        // Recreating the activity runs the start-up update check again, now against the raised
        // release.
        compose.activityRule.scenario.recreate()
        waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as android.app.AlertDialog
        val message = shadowOf(dialog).message.toString()
        assertTrue(message, "1.2.0" in message && "Быстрее подключение" in message)
        // A phone numbers downloads from 1; Robolectric's DownloadManager would start at 0.
        ReflectionHelpers.setStaticField(ShadowDownloadManager::class.java, "queueCounter", 0L)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        // Id 1 is the first download after the counter reset above.
        val request = shadowOf(downloads.getRequest(1))
        assertEquals("${backend.url}/downloads/elyvpn-classic-2.apk", request.uri.toString())

        // The person leaves and comes back, installs already allowed, while the file is half written.
        val apk = File(request.destination.path!!)
        // The bytes come from the build's packaged resources. Half are written before the resume
        // and the full file only after it, before the completion broadcast.
        val linked = File("target/android/resources.ap_").readBytes()
        apk.writeBytes(linked.copyOf(linked.size / 2))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        apk.writeBytes(linked)
        // Marks the request successful, then broadcasts completion for id 1 to this package only;
        // the test expects this to start the installer view.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(
            Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.packageName)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L),
        )
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val installer = nextStartedActivity()
        assertEquals(Intent.ACTION_VIEW, installer?.action)
        assertEquals("content://com.prideno.vpnlite.fileprovider/downloads/elyvpn-classic-2.apk", installer?.dataString)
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
