/*
 * Holds fixed pieces of the order-sending dialog: an empty row lambda and a bold title asking
 * whether to replace the message.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Suppress("ktlint")
internal object ComposableSingletonsEnvoiCommandeDialog {
    val `lambda-2`: @Composable RowScope.() -> Unit = {}

    val `lambda-1`: @Composable () -> Unit = { Text("Remplacer le message ?", fontWeight = FontWeight.Bold) }
}
