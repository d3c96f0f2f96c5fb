/*
 * Grants a free period that lasts 12 hours from the first time any check runs, not from the real
 * install. That start time is stored in private prefs on the first check and reused afterwards.
 * resetForDebug removes it, so the next check starts a new period.
 */
package com.prideno.vpnlite.data

import android.content.Context
import android.content.SharedPreferences

class FirstFreeConnectRepository(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )

    fun isFirstFreeConnectAvailable(): Boolean = isWithinFreePeriod()

    fun isWithinFreePeriod(): Boolean {
        val installTimeMillis = getOrCreateInstallTimeMillis()
        val nowMillis = System.currentTimeMillis()
        // With the start saved at T, a check at T + 11 h gives true and one at T + 13 h gives
        // false; a clock set back before T also gives true.
        return nowMillis - installTimeMillis < FREE_PERIOD_MILLIS
    }

    fun markFirstFreeConnectUsed() = Unit

    fun resetForDebug() {
        prefs.edit()
            .remove(KEY_INSTALL_TIME_MILLIS)
            .apply()
    }

    private fun getOrCreateInstallTimeMillis(): Long {
        val savedTimeMillis = prefs.getLong(KEY_INSTALL_TIME_MILLIS, 0L)
        if (savedTimeMillis > 0L) {
            return savedTimeMillis
        }

        val nowMillis = System.currentTimeMillis()
        prefs.edit()
            .putLong(KEY_INSTALL_TIME_MILLIS, nowMillis)
            .apply()

        return nowMillis
    }

    private companion object {
        private const val PREFS_NAME = "ely_vpn_lite_first_free_connect"
        private const val KEY_INSTALL_TIME_MILLIS = "install_time_millis"
        private const val FREE_PERIOD_MILLIS = 12L * 60L * 60L * 1000L
    }
}
