/*
 * Holds fixed composable lambdas for the account screen as object properties, so each slot that
 * reads one gets the same instance every time. The button contents take a RowScope receiver, which
 * matches slots that lay their content out in a row. The e-mail label takes no receiver.
 */
package com.prideno.vpnlite.feature.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Shared composable content for the account screen's e-mail field label and its buttons.
 */
internal object ComposableSingletonsAccountScreen {
    /**
     * This is a plain lambda with no receiver, so it fits a label slot rather than a button's row
     * content.
     */
    val emailLabel: @Composable () -> Unit = {
        // Field labels.
        Text("Email")
    }

    val copyLinkButtonContent: @Composable RowScope.() -> Unit = {
        // Button content slots — RowScope receivers.
        Text("Скопировать ссылку")
    }
    val shareButtonContent: @Composable RowScope.() -> Unit = { Text("Поделиться") }
    val downloadWindowsButtonContent: @Composable RowScope.() -> Unit = { Text("Скачать для Windows") }
    val shareLinkButtonContent: @Composable RowScope.() -> Unit = { Text("Поделиться ссылкой") }
    val logoutButtonContent: @Composable RowScope.() -> Unit = { Text("Выйти") }

    /**
     * Only this content sets its own font size, 18 sp, so it renders larger than the other
     * buttons' default-sized text.
     */
    val continueButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Продолжить",
            fontSize = 18.sp,
        )
    }
}
