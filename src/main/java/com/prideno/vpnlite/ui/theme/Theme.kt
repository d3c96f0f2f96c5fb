package com.prideno.vpnlite.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

/**
 * Light, because the screens draw dark text on the theme's background.
 */
@Composable
fun ElyVpnLiteAndroidTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = lightColorScheme(), content = content)
}
