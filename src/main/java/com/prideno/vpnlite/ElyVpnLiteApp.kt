/*
 * Application subclass that creates the single AppContainer in onCreate; reading container before
 * onCreate throws, as it is lateinit.
 */
package com.prideno.vpnlite

import android.app.Application
import com.prideno.vpnlite.data.AppContainer

class ElyVpnLiteApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(applicationContext)
    }
}
