/*
 * Shared button content that shows the fixed label "Continue" inside a row.
 */
package com.prideno.vpnlite.feature.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val continueButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Continue")
}
