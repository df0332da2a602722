/*
 * Shows every line of an order as a clickable row and marks the ones that match a requested type,
 * diameter and grade, so the user can pick which line to use. The match test runs twice: once to
 * count matches for the subtitle, and again per row for its icon and chip. Picking a row passes
 * that line to onChoose, while Annuler calls onDismiss.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Hardware
import androidx.compose.material3.AssistChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.LigneCommande
import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import java.util.Locale

@Composable
fun ChoixLigneCommandeDialog(
    numero: String,
    lignes: List<LigneCommande>,
    type: String,
    diametre: String,
    nuance: NuanceTigeEcrou,
    onChoose: (LigneCommande) -> Unit,
    onDismiss: () -> Unit,
) {
    // Builds the criterion text used in the subtitle. Lowercasing with Locale.ROOT keeps it
    // independent of the device language. A blank diameter shows as "M?", and "12" shows as "M12".
    val critere = "${typeLabel(type).lowercase(Locale.ROOT)} M${diametre.ifBlank { "?" }} ${nuance.code}"
    // With two or more matches the subtitle asks the user to choose among them. With any other
    // count it uses the "Aucune ligne" wording.
    val correspondantes = lignes.count { it.correspondA(type, diametre, nuance) }
    DialogShell(
        title = "Commande N° $numero",
        subtitle = if (correspondantes > 1) {
            "Plusieurs lignes correspondent à $critere : choisissez la bonne"
        } else {
            "Aucune ligne ne correspond à $critere : choisissez la ligne à reprendre"
        },
        icon = AppIcons.hash,
        onDismiss = onDismiss,
        maxWidth = 860.dp,
        footer = {
            TextButton(onClick = onDismiss) { Text("Annuler") }
        }
    ) {
        // Scrolling keeps long orders reachable inside the fixed-width dialog.
        Column(Modifier.verticalScroll(rememberScrollState()).padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Non-matching lines are listed too, so the user can still take over a line with
            // another reference.
            lignes.forEach { ligne ->
                val match = ligne.correspondA(type, diametre, nuance)
                // A choice only calls onChoose, and onDismiss is not called here.
                TextButton(
                    onClick = { onChoose(ligne) },
                    modifier = Modifier.fillMaxWidth().pointerHoverIcon(PointerIcon.Hand)
                ) {
                    // The icon has no content description, because the chip beside it carries the
                    // same meaning as text.
                    Icon(if (match) Icons.Filled.CheckCircle else Icons.Filled.Hardware, null, Modifier.size(16.dp))
                    Spacer(Modifier.width(8.dp))
                    // weight(1f) lets the label fill the free width and pushes the chip to the
                    // row's end.
                    Text(ligne.libelle, Modifier.weight(1f), maxLines = 2, style = MaterialTheme.typography.bodySmall)
                    // The chip is disabled and its onClick does nothing, so it serves only as a
                    // status label.
                    AssistChip(enabled = false, onClick = {}, label = { Text(if (match) "correspond" else "autre référence") })
                }
                HorizontalDivider(color = Color(0x1A1F2933))
            }
        }
    }
}
