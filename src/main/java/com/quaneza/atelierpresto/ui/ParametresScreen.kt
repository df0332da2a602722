/*
 * Keeps the settings screen's editable state in remembered holders and passes them, with the
 * available size, to the screen's layout overload. It also draws a pill-shaped chip for one
 * dimension in millimetres, with a round button that removes it.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Écran Paramètres — Catalogue des dimensions.
 */
@Composable
fun ParametresScreen() {
    // Text typed for a new dimension, starting empty; remember keeps it across recompositions but
    // not across activity recreation.
    val newDimension = remember { mutableStateOf("") }
    // Null means there is no error message to show.
    val error = remember { mutableStateOf<String?>(null) }
    // Starts false on every new composition of this screen.
    val confirmReset = remember { mutableStateOf(false) }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Holders are passed rather than values, so the callee can read and write them; this
        // supplies the measured constraints.
        parametresScreenContent(newDimension, error, confirmReset)
    }
}

@Composable
private fun DimensionChip(label: String, onRemove: () -> Unit) {
    // The 14dp start padding against 4dp elsewhere spaces the label while the 26dp remove button
    // nearly meets the pill's right edge.
    Row(
        Modifier
            .clip(CircleShape)
            .background(primarySoft)
            .border(1.dp, primary.copy(alpha = 0.25f), CircleShape)
            .padding(start = 14.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = ink)
        // The unit is smaller and muted so the number stands out.
        Text(" mm", fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = textMuted)
        Spacer(Modifier.width(6.dp))
        // Clipping before clickable keeps the touch ripple inside the 26dp circle.
        Box(
            Modifier
                .size(26.dp)
                .clip(CircleShape)
                .clickable(onClick = onRemove),
            contentAlignment = Alignment.Center,
        ) {
            // The label in the description tells screen readers which chip gets removed.
            Icon(AppIcons.close, contentDescription = "Retirer $label",
                modifier = Modifier.size(13.dp), tint = textMuted)
        }
    }
}
