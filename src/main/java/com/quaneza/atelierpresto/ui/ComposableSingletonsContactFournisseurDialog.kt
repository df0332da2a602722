/*
 * Keeps fixed icon content for the supplier contact dialog as object-level lambdas, so each is
 * created once and shared by every use.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint")
internal object ComposableSingletonsContactFournisseurDialog {
    /**
     * The null content description keeps the mail and phone icons silent for accessibility
     * services; both draw at 16.dp in textMuted.
     */
    val `lambda-1`: @Composable () -> Unit = {
            Icon(AppIcons.mail, contentDescription = null, modifier = Modifier.size(16.dp), tint = textMuted)
        }

val `lambda-2`: @Composable () -> Unit = {
            Icon(AppIcons.phone, contentDescription = null, modifier = Modifier.size(16.dp), tint = textMuted)
        }

val `lambda-3`: @Composable () -> Unit = { IconTile(AppIcons.trash, danger, dangerSoft, 52.dp) }
}
