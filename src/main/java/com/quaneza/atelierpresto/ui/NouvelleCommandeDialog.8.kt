/*
 * Renders a choice among reference elements from an EtatListe as a row of chips (the list form is
 * ListeSelection, in NouvelleCommandeDialog.2.kt). It shows loading, error or ready states and
 * leaves the choice to the caller. A tap passes the element to onSelect, and the caller passes it back as selection. An
 * element is marked by comparing ids, so a different instance with the same id still counts as
 * selected, and a null selection marks nothing.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.ElementReference

// Same choice as ListeSelection, laid out as a row of chips.
@Composable
internal fun Pastilles(
    etat: EtatListe,
    selection: ElementReference?,
    onSelect: (ElementReference) -> Unit,
    onReessayer: () -> Unit,
    vide: String,
) {
    // Loading is only small gray text; an error shows the retry row that ListeSelection uses.
    when (etat) {
        is EtatListe.Chargement -> Text("Chargement…", fontSize = 13.sp, color = Color.Gray)
        is EtatListe.Erreur -> Erreur(etat.message, onReessayer)
        is EtatListe.Prete -> {
            // Inside horizontalScroll the width is unbounded, so the chips stay on one line that
            // scrolls sideways.
            if (etat.elements.isEmpty()) Text(vide, fontSize = 13.sp, color = Color.Gray) else FlowRow(
                modifier = Modifier
                    .horizontalScroll(rememberScrollState())
                    .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                etat.elements.forEach { e ->
                    Pastille(
                        texte = e.libelle,
                        choisie = selection?.id == e.id,
                        onClick = { onSelect(e) },
                    )
                }
            }
        }
    }
}
