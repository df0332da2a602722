/*
 * Draws the lines table of a price request inside a Compose column: a title row with a count pill
 * and catalogue and add buttons, a column header, then one editable row per line. Every edit
 * builds a new list and passes it to onChange, so the list received is never changed in place and
 * the caller must recompose with the new list. Three MutableState holders are shared with the
 * caller: selection holds the highlighted line key, aMontrer holds the key of a line waiting for
 * focus, and catalogueOuvert is only ever set to true here.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.LigneDemandePrix
import com.quaneza.atelierpresto.model.ProduitFournisseur
import kotlinx.coroutines.delay

// Body of the request's lines table: a header, the lines with their reference, designation,
// quantity and move, remove and add controls, and an empty-state message.
@Composable
internal fun ColumnScope.blocLignesDemande(
    lignes: List<LigneDemandePrix>,
    modifiable: Boolean,
    nouvelle: () -> LigneDemandePrix,
    onChange: (List<LigneDemandePrix>) -> Unit,
    catalogue: List<ProduitFournisseur>?,
    selection: MutableState<String>,
    aMontrer: MutableState<String>,
    catalogueOuvert: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Détails demande", color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(10.dp))
        // Counts only lines that are not vide, so three lines with one blank shows "2" while three
        // rows are drawn.
        Pill(lignes.count { !it.vide }.toString(), primary, primarySoft)
        Spacer(Modifier.weight(1f))
        if (modifiable) {
            SoftButton(
                label = "Catalogue produits",
                onClick = { setCatalogueOuvert(catalogueOuvert, true) },
                icon = AppIcons.search,
                contentColor = textSecondary,
                containerColor = surfaceSoft,
                height = 36.dp,
            )
            Spacer(Modifier.width(8.dp))
            SoftButton(
                label = "Ajouter",
                onClick = {
                    val l = nouvelle()
                    onChange(lignes + l)
                    setSelection(selection, l.cle)
                    setAMontrer(aMontrer, l.cle)
                },
                icon = AppIcons.plus,
                height = 36.dp,
            )
        } else {
            Text("Lignes figées depuis l'envoi", color = textMuted, fontSize = 12.sp)
        }
    }
    // Uses the same weights (1.2, 4, 0.8) and the same 106.dp control width as the rows below, so
    // headers stay aligned with the cells.
    TableHeaderRow { lignesTableHeader(modifiable) }

    // The hint about « Ajouter » is appended only when the lines can still be edited.
    if (lignes.isEmpty()) {
        Text(
            text = "Aucune ligne" +
                (if (modifiable) " · « Ajouter » pour saisir un article dont vous voulez le prix" else ""),
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 22.dp),
            color = textMuted,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
    // Each row is keyed by cle, so its remembered FocusRequester and focus effect follow the line
    // when it moves; keys must be unique among the lines.
    lignes.forEachIndexed { index, l ->
        key(l.cle) {
            val focusRequester = remember { FocusRequester() }
            // A freshly added line gets the focus on its designation once.
            if (l.cle == aMontrer.value) {
                // Keyed on cle, so the effect runs once per line while aMontrer matches; the 90 ms
                // delay lets the designation field attach its requester before focus is asked, and
                // runCatching stops a failed request from crashing the screen.
                LaunchedEffect(l.cle) {
                    delay(90)
                    runCatching { focusRequester.requestFocus() }
                    // Clearing aMontrer stops later recompositions from starting the effect again
                    // and stealing focus back.
                    aMontrer.value = ""
                }
            }
            // Tapping anywhere on the row selects it, and the selected row is drawn on
            // primarySoft.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (l.cle == selection.value) primarySoft else surfaceCard)
                    .clickable { selection.value = l.cle }
                    .padding(horizontal = 20.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A null catalogue becomes an empty list; typing changes only ref, while picking a
                // product overwrites both ref and designation of this line.
                CelluleRef(
                    valeur = l.ref,
                    onChange = { req ->
                        onChange(lignes.map { if (it.cle == l.cle) it.copy(ref = req) else it })
                    },
                    modifiable = modifiable,
                    catalogue = catalogue ?: emptyList(),
                    symbole = "€",
                    modifier = Modifier.weight(1.2f),
                    onChoisir = { p ->
                        onChange(lignes.map {
                            if (it.cle == l.cle) it.copy(ref = p.ref, designation = p.designation) else it
                        })
                    },
                )
                // Carries the focusRequester that the effect above targets.
                CelluleTexte(
                    valeur = l.designation,
                    onChange = { v ->
                        onChange(lignes.map { if (it.cle == l.cle) it.copy(designation = v) else it })
                    },
                    modifiable = modifiable,
                    modifier = Modifier
                        .weight(4f)
                        .focusRequester(focusRequester),
                    multiligne = true,
                )
                // The cell key is built from the line key with a "q" suffix, so it differs for
                // every line.
                CelluleNombre(
                    cle = l.cle + "q",
                    valeur = l.quantite,
                    decimales = 2,
                    onChange = { v ->
                        onChange(lignes.map { if (it.cle == l.cle) it.copy(quantite = v) else it })
                    },
                    modifiable = modifiable,
                    modifier = Modifier.weight(0.8f),
                )
                // Move and delete buttons exist only while modifiable; the header reserves the
                // same 106.dp so columns stay aligned either way.
                if (modifiable) {
                    Row(Modifier.width(106.dp), horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top) {
                        // Passes the current index and list; the resulting list comes back through
                        // onChange.
                        RoundIconButton(AppIcons.chevronUp, { monterLigne(index, lignes, onChange) },
                            contentDescription = "Monter", size = 32.dp)
                        RoundIconButton(AppIcons.chevronDown, { descendreLigne(index, lignes, onChange) },
                            contentDescription = "Descendre", size = 32.dp)
                        // Deletes by key rather than index, so every line sharing this cle is
                        // removed.
                        RoundIconButton(AppIcons.trash, { onChange(lignes.filterNot { it.cle == l.cle }) },
                            contentDescription = "Supprimer la ligne", tint = danger, size = 32.dp)
                    }
                }
            }
            HorizontalDivider(color = line)
        }
    }
    Spacer(Modifier.height(8.dp))
}

@Composable
fun RowScope.lignesTableHeader(modifiable: Boolean) {
    TableHeaderCell("Réf", weight = 1.2f)
    TableHeaderCell("Désignation", weight = 4f)
    TableHeaderCell("Qté", weight = 0.8f, horizontalAlignment = Alignment.End)
    // Matches the 106.dp button column of each row.
    if (modifiable) Spacer(Modifier.width(106.dp))
}

/**
 * Writes the key of the line whose designation should take focus; an empty string means none.
 */
fun setAMontrer(aMontrer: MutableState<String>, value: String) {
    aMontrer.value = value
}

/**
 * Writes the key of the highlighted row.
 */
fun setSelection(selection: MutableState<String>, value: String) {
    selection.value = value
}

/**
 * Writes the catalogue flag; here it is only ever called with true.
 */
fun setCatalogueOuvert(catalogueOuvert: MutableState<Boolean>, value: Boolean) {
    catalogueOuvert.value = value
}
