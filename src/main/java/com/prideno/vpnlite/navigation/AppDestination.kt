/*
 * Names the app's two navigation routes as fixed strings.
 */
package com.prideno.vpnlite.navigation

sealed class AppDestination(val route: String) {

    data object Main : AppDestination("main")

    data object Account : AppDestination("account")
}
