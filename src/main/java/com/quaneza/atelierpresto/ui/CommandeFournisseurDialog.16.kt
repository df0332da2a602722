/*
 * Renders the editable line table of a supplier order inside the card of BlocLignes, with a header, a scrollable
 * body of lines and the order's excl.-tax total. The composable never changes the order itself:
 * every edit, addition, move or deletion builds a new list from the current lines and passes it to
 * onChange, so the caller must recompose with an updated order for the change to show. Selection
 * and the pending "show this line" id are state held by BlocLignes. Flagged lines get a blended background
 * driven by the shared clignotement animation, and the first of them is attached to
 * montrerSignalee so the caller can scroll to it.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.LigneCommandeFournisseur
import com.quaneza.atelierpresto.model.ProduitFournisseur

// Hauteur maximale de la zone de lignes hors mode remplissage ; au-delà, les lignes défilent dedans.
private val HAUTEUR_MAX_LIGNES = 360.dp

/**
 * Bloc « Détails commande » : les lignes des articles commandés. Boutons « Catalogue fournisseur » / « Ajouter »,
 * la table des lignes (référence→désignation→qté→PU→remise→total→réordonner→supprimer) et le total HT.
 * Avec remplir=true, la zone de lignes occupe tout l'espace libre de la carte ; sinon sa hauteur est bornée
 * par [HAUTEUR_MAX_LIGNES]. Dans les deux cas elle défile dedans.
 */
@Composable
internal fun ColumnScope.blocLignesContenu(
    remplir: Boolean, lignes: List<LigneCommandeFournisseur>, modifiable: Boolean, idFournisseur: Long?,
    onChange: (List<LigneCommandeFournisseur>) -> Unit,
    catalogueOuvertState: MutableState<Boolean>, selectionState: MutableState<String?>, aMontrerState: MutableState<String?>,
    signalees: Set<String>, montrerSignalee: BringIntoViewRequester,
    clignotement: Animatable<Float, AnimationVector1D>, symbole: String,
    catalogueState: MutableState<List<ProduitFournisseur>?>, c: CommandeFournisseur,
) {
    // Snapshot of the lines for this composition; every callback below builds its new list from
    // this snapshot, and cell edits match the target line by id rather than by position.
    var selection by selectionState
    var aMontrer by aMontrerState
    var catalogueOuvert by catalogueOuvertState
    // Loaded by BlocLignes for the current supplier; null reaches the reference cell as an empty
    // list.
    val catalogue by catalogueState
    Row(
        Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("Détails commande", color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(10.dp)); Pill("${lignes.size}", Primary, PrimarySoft)
        // Weighted spacer pushes the buttons to the right edge of the header row.
        Spacer(Modifier.weight(1f))
        if (modifiable && idFournisseur != null) {
            SoftButton("Catalogue fournisseur", { catalogueOuvert = true }, icon = AppIcons.search, fg = TextSecondary, bg = SurfaceSoft, height = 36.dp)
            Spacer(Modifier.width(8.dp))
        }
        // Ajout d'une ligne vierge : elle est sélectionnée puis amenée à l'écran, focus sur la désignation.
        if (modifiable) SoftButton("Ajouter", onClick = { val l = LigneCommandeFournisseur(newId("cfl")); onChange(lignes + l); selection = l.id; aMontrer = l.id }, icon = AppIcons.plus, height = 36.dp)
    }
    // En-tête de la table, mêmes poids que les cellules des lignes
    TableHeaderRow {
        TableHeaderCell("Réf.", weight = 1.2f); TableHeaderCell("Désignation", weight = 4f)
        val centre = Alignment.CenterHorizontally
        TableHeaderCell("Qté", weight = 0.8f, horizontalAlignment = centre); TableHeaderCell("PU HT", weight = 0.9f, horizontalAlignment = centre)
        TableHeaderCell("Remise %", weight = 0.8f, horizontalAlignment = centre); TableHeaderCell("Total HT", weight = 1f, horizontalAlignment = centre)
        // Reserves the same 106 dp as the move/delete column of each row so the column headings
        // line up with the cells.
        if (modifiable) Spacer(Modifier.width(106.dp))
    }
    val defilement = rememberScrollState()
    // Zone des lignes : en mode remplissage elle prend l'espace libre de la carte, sinon sa hauteur est bornée ;
    // les lignes défilent dedans.
    Box(Modifier.fillMaxWidth().then(if (remplir) Modifier.weight(1f) else Modifier.heightIn(max = HAUTEUR_MAX_LIGNES))) {
    Column(Modifier.fillMaxWidth().verticalScroll(defilement)) {
    if (lignes.isEmpty()) Text("Aucune ligne" + (if (modifiable) " · « Ajouter » pour saisir un article" else ""), Modifier.fillMaxWidth().padding(vertical = 22.dp), color = TextMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
    lignes.forEachIndexed { index, l ->
        val selectionnee = l.id == selection
        // Keyed on the line id, so when the line at this position changes, for example after a
        // move, a fresh requester is created for the new line.
        val montrer = remember(l.id) { BringIntoViewRequester() }
        val focusDesignation = remember(l.id) { FocusRequester() }
        // Ligne à montrer (ajout récent) : amenée à l'écran, focus sur sa désignation.
        if (l.id == aMontrer) {
            // Runs once for the new line after it is composed: scrolls it into view, focuses its
            // designation, then clears aMontrer so the effect is not started again on later
            // recompositions.
            LaunchedEffect(l.id, block = BlocLignesEffet(montrer, focusDesignation, aMontrerState))
        }
        val signalee = l.id in signalees
        // Only the earliest flagged line in list order gets montrerSignalee. first() cannot fail
        // here, because signalee being true means at least one line id is in signalees.
        val premiereSignalee = signalee && lignes.first { it.id in signalees }.id == l.id
        // Ligne signalée → voile ambre pulsant ; les autres restent surface claire / sélection.
        val fond = if (selectionnee) PrimarySoft else SurfaceCard
        val modifierFond = Modifier.fillMaxWidth()
            .bringIntoViewRequester(montrer).then(if (premiereSignalee) Modifier.bringIntoViewRequester(montrerSignalee) else Modifier)
            .background(if (signalee) lerp(fond, Amber.copy(alpha = 0.45f).compositeOver(SurfaceCard), clignotement.value) else fond)
        // clickable is placed after the background and before the padding, so the whole coloured
        // row, padding included, selects the line.
        val modifierRow = modifierFond.clickable { selection = l.id }
            .padding(horizontal = 20.dp, vertical = 6.dp)
        Row(modifierRow, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // Référence : champ texte + choix dans le catalogue fournisseur. Désignation : champ texte.
            CelluleRef(
                l.ref,
                { v -> onChange(lignes.map { x -> if (x.id == l.id) x.copy(ref = v) else x }) },
                modifiable,
                catalogue ?: emptyList(),
                symbole,
                Modifier.weight(1.2f),
                { p -> onChange(lignes.map { x -> if (x.id == l.id) blocLignesLigneDepuis(p, x) else x }) },
            )
            CelluleTexte(l.designation, { v -> onChange(lignes.map { x -> if (x.id == l.id) x.copy(designation = v) else x }) }, modifiable, Modifier.weight(4f).focusRequester(focusDesignation), multiligne = true)
            // Chaque cellule numérique a une clé propre à sa ligne (id + suffixe), pas à son index.
            CelluleNombre(l.id + "q", l.quantite, 4, { v -> onChange(lignes.map { x -> if (x.id == l.id) x.copy(quantite = v) else x }) }, modifiable, Modifier.weight(0.8f))
            CelluleNombre(l.id + "p", l.prixHtUnite, 2, { v -> onChange(lignes.map { x -> if (x.id == l.id) x.copy(prixHtUnite = v) else x }) }, modifiable, Modifier.weight(0.9f), symbole)
            CelluleNombre(l.id + "r", l.remise, 2, { v -> onChange(lignes.map { x -> if (x.id == l.id) x.copy(remise = v) else x }) }, modifiable, Modifier.weight(0.8f))
            Text(formatMontant(l.totalHt, symbole), Modifier.weight(1f), color = Ink, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End, maxLines = 1)
            if (modifiable) {
                Row(Modifier.width(106.dp), horizontalArrangement = Arrangement.End) {
                    // Swaps the line with its predecessor using the index from forEachIndexed. For
                    // example, with index 2 the line is removed at 2 and reinserted at 1. The top
                    // line (index 0) does nothing.
                    RoundIconButton(AppIcons.chevronUp, onClick = { if (index > 0) { val l2 = lignes.toMutableList(); val move = l2.removeAt(index); l2.add(index - 1, move); onChange(l2) } }, contentDescription = "Monter", size = 32.dp)
                    // Mirror of the move-up action. The last line (index size − 1) does nothing,
                    // which keeps index + 1 within bounds.
                    RoundIconButton(AppIcons.chevronDown, onClick = { if (index < lignes.size - 1) { val l2 = lignes.toMutableList(); val move = l2.removeAt(index); l2.add(index + 1, move); onChange(l2) } }, contentDescription = "Descendre", size = 32.dp)
                    // The list minus operator removes only the first element equal to l.
                    RoundIconButton(AppIcons.trash, onClick = { onChange(lignes - l) }, contentDescription = "Supprimer la ligne", fg = Danger, size = 32.dp)
                }
            }
        }
        HorizontalDivider(color = Line)
    }
    }
    // Drawn over the right edge of the Box and driven by the same scroll state as the column, so
    // it tracks the lines' scrolling.
    BarreDefilement(defilement, Modifier.align(Alignment.CenterEnd))
    }
    // Totaux
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Spacer(Modifier.weight(1f))
        Text("Total HT", color = TextSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold); Spacer(Modifier.width(18.dp)); Text(formatMontant(c.totalHt, symbole), color = Primary, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        // 112 dp is the 106 dp action column plus the 6 dp row spacing before it, so the total
        // sits under the "Total HT" column when the lines are editable.
        if (modifiable) Spacer(Modifier.width(112.dp))
    }
}
