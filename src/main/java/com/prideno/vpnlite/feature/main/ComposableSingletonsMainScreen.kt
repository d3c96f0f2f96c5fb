/*
 * Keeps the main screen's account button content as a single composable lambda on an object, so
 * the same instance is reused wherever it is read.
 */
package com.prideno.vpnlite.feature.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Shared composable content for the main screen's account button.
 */
internal object ComposableSingletonsMainScreen {
    /**
     * Typography is read from MaterialTheme at composition, so titleMedium follows the active
     * theme while the weight is forced to semibold.
     */
    val accountButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Аккаунт",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
