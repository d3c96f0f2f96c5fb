package com.prideno.vpnlite

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheMainScreen() {
        assertTrue(compose.activity.application is ElyVpnLiteApp)
        compose.onNodeWithText("Ely VPN Lite").assertExists()
        compose.onNodeWithText("Подписка: FREE").assertExists()
        compose.onNodeWithText("Нажмите для подключения").assertExists()
    }
}
