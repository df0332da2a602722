/*
 * Renders an order-validation block and a label/value row for supplier orders. BlocValidation
 * wraps ValidationContenu in a titled violet FormSection and passes the order, user, optional
 * message and action callback through unchanged. LigneInfo is a standalone public row.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.ActionCommande
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.Utilisateur

@Composable
internal fun BlocValidation(
    c: CommandeFournisseur,
    utilisateur: Utilisateur?,
    message: String?,
    onAction: (ActionCommande) -> Unit
) {
    // FormSection's arguments are positional, so their order must match its parameter list.
    FormSection(
        "Validation commande",
        AppIcons.Check,
        Violet,
        VioletSoft,
        Modifier.fillMaxWidth(),
        8.dp
    ) {
        blocValidationSection(message, c, utilisateur, onAction)
    }
}

@Composable fun LigneInfo(label: String, valeur: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The fixed 110.dp label width makes values start at the same x position when several
        // LigneInfo rows are stacked.
        Text(
            label,
            modifier = Modifier.width(110.dp),
            color = TextSecondary,
            fontSize = 12.sp
        )
        // A blank value is shown as a dash in a muted colour.
        Text(
            valeur.ifBlank { "\u2014" },
            color = if (valeur.isBlank()) TextMuted else TextDark,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
