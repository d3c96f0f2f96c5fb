/*
 * Sets up the low-importance status channel and builds the two ongoing notifications, one for
 * connecting and one for connected. Both builders post to CHANNEL_ID, so createChannelIfNeeded
 * must run first on Android 8 and later, where a notification sent to a channel that does not
 * exist is not shown.
 */
package com.prideno.vpnlite.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.prideno.vpnlite.R

class VpnNotificationHelper(private val context: Context) {

    companion object {
        const val CHANNEL_ID = "ely_vpn_lite_channel"
        const val NOTIFICATION_ID = 1001
    }

    fun createChannelIfNeeded() {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // An existing channel is left as it is, so calling this on every start costs nothing and
        // keeps the settings it already has.
        if (notificationManager.getNotificationChannel(CHANNEL_ID) != null) {
            return
        }

        val channel = NotificationChannel(
            CHANNEL_ID,
            "Ely VPN Lite",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "VPN connection status"
            setShowBadge(false)
        }

        notificationManager.createNotificationChannel(channel)
    }

    fun buildConnectingNotification(): Notification {
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Ely VPN Lite")
            .setContentText("\u0420\u045f\u0420\u0455\u0420\u0491\u0420\u0454\u0420\u00bb\u0421\u040b\u0421\u2021\u0420\u00b5\u0420\u0405\u0420\u0451\u0420\u00b5...")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    fun buildConnectedNotification(): Notification {
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Ely VPN Lite")
            .setContentText("VPN \u0420\u0457\u0420\u0455\u0420\u0491\u0420\u0454\u0420\u00bb\u0421\u040b\u0421\u2021\u0421\u2018\u0420\u0405")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }
}
