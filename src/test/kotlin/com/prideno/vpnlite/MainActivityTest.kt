/*
 * Checks that a plain launch runs under ElyVpnLiteApp and lands on the main screen with the title,
 * the free subscription and the connect prompt.
 */
package com.prideno.vpnlite

import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test
    fun startsOnTheMainScreen() {
        assertTrue(compose.activity.application is ElyVpnLiteApp)
        for (text in listOf("Ely VPN Lite", "Подписка: FREE", "Нажмите для подключения")) {
            assertTrue(text, shows(text))
        }
    }
}
