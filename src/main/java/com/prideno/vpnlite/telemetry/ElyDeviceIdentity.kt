/*
 * Supplies a random device id and a session id. The device id is generated on first use, kept in
 * private SharedPreferences and reused later. The session id is new for each process.
 */
package com.prideno.vpnlite.telemetry

import android.content.Context
import java.util.UUID

object ElyDeviceIdentity {

    private const val PREFS = "ely_vpnlite_telemetry"
    private const val KEY_DEVICE_ID = "device_id"
    /**
     * Set once when the object is first used, so it stays the same for the whole process.
     */
    val sessionId: String = UUID.randomUUID().toString()

    fun getDeviceId(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val stored = prefs.getString(KEY_DEVICE_ID, null)
        // A blank stored value is treated like a missing one and replaced by a new UUID.
        if (!stored.isNullOrBlank()) return stored

        val generated = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_ID, generated).apply()
        return generated
    }
}
