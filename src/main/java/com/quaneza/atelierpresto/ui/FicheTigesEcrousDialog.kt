/*
 * Shows every line of an order as a clickable row and marks the ones that match a requested type,
 * diameter and grade, so the user can pick which line to use. The match test counts matches for
 * the subtitle, and ChoixLigneCommandeDialogContent marks each row. Picking a row passes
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
        footer = { choixLigneCommandeDialogContent(onDismiss) }
    ) {
        // DialogShell scrolls its body, which keeps long orders reachable.
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            ChoixLigneCommandeDialogContent(lignes, type, diametre, nuance, onChoose)
        }
    }
}
