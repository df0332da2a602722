/*
 * Renders an inline error in the danger colour next to an alert icon, and leaves the retry action
 * to the caller through onReessayer.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Error row: alert icon, message on at most two lines, and a retry button.
@Composable
fun Erreur(message: String, onReessayer: () -> Unit, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // A null content description makes accessibility services skip the icon, so the message
        // text is what gets read out.
        Icon(AppIcons.alert, null, Modifier.size(16.dp), danger)
        // Because fill is false, weight lets long messages shrink to leave room for the button,
        // and short ones keep their natural width instead of stretching.
        Text(message, color = danger, fontSize = 12.sp, modifier = Modifier.weight(1f, false), maxLines = 2, overflow = TextOverflow.Ellipsis)
        SoftButton("Réessayer", onReessayer, icon = AppIcons.reset, hauteur = 34.dp)
    }
}
