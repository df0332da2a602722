/*
 * Renders the plate-dimensions settings panel, reading and changing the shared DimensionsPlaques
 * list directly with no local copy. Typed input is normalized first, then checked for format and
 * case-insensitive duplicates, and only valid, new values are added. Each chip removes its own
 * dimension on click. Restoring the default list takes two clicks, and the pending confirmation is
 * held by the caller (ParametresScreen) along with the draft text and its error.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.DimensionsPlaques

// Builds the content of the dimensions card: the header row with its count pill,
// the add form with its button, the list or empty message, and the reset row.
@Composable
internal fun ColumnScope.DimensionsListPanel(
    newDimension: MutableState<String>,
    newDimensionError: MutableState<String?>,
    confirmReset: MutableState<Boolean>,
) {

    // Runs only when the Ajouter button is clicked; each outcome either sets an error or adds the
    // entry and clears the form.
    fun addDimension() {
        // A null result means the input failed the expected format; the normalized string, not the
        // raw text, is what gets compared and stored.
        val normalized = DimensionsPlaques.normalize(newDimension.value)
        when {
            normalized == null ->
                newDimensionError.value = "Format attendu : « 2000 X 2500 » — chiffres séparés par une croix"
            // The comparison ignores case, so a value that differs from an existing entry only in
            // letter case is still reported as a duplicate.
            DimensionsPlaques.list.any { it.equals(normalized, ignoreCase = true) } ->
                newDimensionError.value = "Cette dimension existe déjà"
            else -> {
                DimensionsPlaques.add(normalized)
                // The field and error are cleared only after a successful add; on either error the
                // typed text stays so the user can correct it.
                newDimension.value = ""
                newDimensionError.value = null
            }
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        IconTile(AppIcons.layers, primary, primarySoft, size = 36.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                "Dimensions des plaques",
                color = ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "Proposées dans la liste déroulante « Dimension » de la fiche tôle (en mm).",
                color = textSecondary,
                fontSize = 12.sp,
            )
        }
        // The pill shows the current number of entries and is read from the same list the chips
        // display.
        Pill("${DimensionsPlaques.list.size}", primary, primarySoft)
    }

    // Ajout : champ de saisie + bouton.
    Spacer(Modifier.height(16.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Any keystroke clears the error, so the message disappears as soon as the user starts
        // editing the input again.
        FormField(
            label = "Nouvelle dimension",
            value = newDimension.value,
            onValueChange = {
                newDimension.value = it
                newDimensionError.value = null
            },
            suffix = "mm",
            placeholder = "ex : 2000 X 2500",
            error = newDimensionError.value,
            modifier = Modifier.weight(1f),
        )
        Column {
            GradientButton(
                label = "Ajouter",
                onClick = ::addDimension,
                leadingIcon = AppIcons.plus,
                height = 42.dp,
            )
            // Décale le bouton quand le champ affiche une erreur.
            if (newDimensionError.value != null) {
                // The row aligns children by their bottom edge, so while the field shows its error
                // line this 19 dp spacer lifts the button back level with the input box.
                Spacer(Modifier.height(19.dp))
            }
        }
    }

    Spacer(Modifier.height(16.dp))
    // With an empty list the message tells the user that the sheet form falls back to free entry.
    if (DimensionsPlaques.list.isEmpty()) {
        Text(
            "Aucune dimension : la saisie reste libre dans la fiche tôle.",
            color = textMuted,
            fontSize = 12.sp,
        )
    } else {
        // Liste compacte : une puce par dimension, suppression directe au clic.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each chip captures its own dimension string, which is passed to remove on click and
            // used in the close icon's accessibility description.
            DimensionsPlaques.list.forEach { dimension ->
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(surfaceSoft)
                        .border(1.dp, line, RoundedCornerShape(50))
                        .clickable { DimensionsPlaques.remove(dimension) }
                        .padding(start = 11.dp, end = 9.dp, top = 6.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(dimension, color = ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(8.dp))
                    Icon(AppIcons.close, "Supprimer $dimension", Modifier.size(12.dp), tint = textMuted)
                }
            }
        }
    }

    Spacer(Modifier.height(16.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Spacer(Modifier.weight(1f))
        // While the flag is set, the reset button is replaced by a prompt with cancel and confirm
        // actions.
        if (confirmReset.value) {
            Text("Remplacer la liste par les dimensions d'origine ?", color = textSecondary, fontSize = 12.sp)
            Spacer(Modifier.width(10.dp))
            SoftButton(
                label = "Annuler",
                onClick = { confirmReset.value = false },
                tone = textSecondary,
                background = surfaceSoft,
                height = 34.dp,
            )
            Spacer(Modifier.width(8.dp))
            // The defaults are restored first, then the flag is cleared so the row returns to its
            // single button.
            SoftButton(
                label = "Confirmer",
                onClick = {
                    DimensionsPlaques.resetDefaults()
                    confirmReset.value = false
                },
                tone = danger,
                background = dangerSoft,
                height = 34.dp,
            )
        } else {
            // This first click only arms the confirmation; nothing changes in the list until
            // Confirmer is pressed.
            SoftButton(
                label = "Dimensions d'origine",
                onClick = { confirmReset.value = true },
                tone = textSecondary,
                background = surfaceSoft,
                leadingIcon = AppIcons.reset,
                height = 34.dp,
            )
        }
    }
}
