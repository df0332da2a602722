/*
 * Supplies the fixed content of the price-request cancel confirmation: a danger-coloured close
 * tile and text warning that the cancellation is final.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

@Suppress("ktlint")
internal object ComposableSingletonsDemandePrixDialog {
    val `lambda-1`: @Composable () -> Unit = { IconTile(AppIcons.close, danger, dangerSoft, 52.dp) }

val `lambda-2`: @Composable () -> Unit = { Text("La demande passera au statut « Annulée » sur portail.example. Cette action est définitive.", color = textSecondary) }
}
