/*
 * Composable pieces and helpers for a supplier-order dialog: a footer, an observations text field,
 * the line-table header, and helpers that change one order line or move it. Text and the selected
 * line are held in MutableState<String> holders, which this code reads and writes only through
 * lireTexteObservations, ecrireTexteObservations and ecrireSelection. Each line helper builds a changed line with copy()
 * or blocLignesLigneDepuis and passes it to blocLignesMaj along with the current list and onChange. The move
 * helpers pass the list and a signed step to blocLignesDeplacer.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.LigneCommandeFournisseur
import com.quaneza.atelierpresto.model.ProduitFournisseur

// This file shows part of the CommandeFournisseurDialog top-level declarations. It holds the
// footer buttons and the observations field of the observations dialog, the table header
// and the line-item helpers of the order block. Members declared in other parts and used here:
//   fun lireTexteObservations(texte: MutableState<String>): String
//   fun ecrireTexteObservations(texte: MutableState<String>, s: String)
//   fun ecrireSelection(selection: MutableState<String>, s: String)
//   fun blocLignesMaj(onChange: (List<LigneCommandeFournisseur>) -> Unit, lignes: List<LigneCommandeFournisseur>, l: LigneCommandeFournisseur)
//   fun blocLignesLigneDepuis(p: ProduitFournisseur, base: LigneCommandeFournisseur): LigneCommandeFournisseur
//   fun blocLignesDeplacer(lignes: List<LigneCommandeFournisseur>, onChange: (List<LigneCommandeFournisseur>) -> Unit, i: Int, delta: Int)
//   fun RowScope.EnTeteNum(texte: String, poids: Float)
// ZoneTexte is also used here; it is declared elsewhere.

@Composable
internal fun RowScope.boutonsPied(
    readOnly: Boolean,
    onDismiss: () -> Unit,
    onValider: (String) -> Unit,
    texte: MutableState<String>
) {
    // Read-only mode shows only a close button, pushed to the right by a weighted spacer.
    // Otherwise PiedFormulaire gets null as its first argument, and "Valider" hands the current
    // text to onValider, then closes.
    if (readOnly) {
        Spacer(Modifier.weight(1f))
        SoftButton(
            label = "Fermer",
            onClick = onDismiss,
            contentColor = TextSecondary,
            containerColor = SurfaceSoft
        )
    } else {
        PiedFormulaire(
            null,
            "Valider",
            { onValider(lireTexteObservations(texte)); onDismiss() },
            onDismiss
        )
    }
}

@Composable
internal fun ColumnScope.champObservations(readOnly: Boolean, texte: MutableState<String>) {
    // Edits go back through ecrireTexteObservations, and readOnly is passed straight through to the field.
    ZoneTexte("Observation(s)", lireTexteObservations(texte), { ecrireTexteObservations(texte, it) }, readOnly, 14)
}

@Composable
private fun RowScope.enTetesLignes(modifiable: Boolean) {
    // The weights sum to 8.7 (1.2 + 4 + 0.8 + 0.9 + 0.8 + 1), so "Désignation" takes about 46% of
    // the width left for weighted cells.
    TableHeaderCell("Référence", Modifier.weight(1.2f))
    TableHeaderCell("Désignation", Modifier.weight(4f))
    EnTeteNum("Qté", 0.8f)
    EnTeteNum("PU HT", 0.9f)
    EnTeteNum("Remise %", 0.8f)
    EnTeteNum("Total HT", 1f)
    // This fixed 112 dp gap is only present when modifiable. Compose subtracts unweighted widths
    // before it shares space by weight, so the weighted columns narrow when lines can be edited.
    if (modifiable) {
        Spacer(Modifier.width(112.dp))
    }
}

/**
 * Selection stores the line's id, not its index or the line object.
 */
private fun selectionnerLigne(l: LigneCommandeFournisseur, selection: MutableState<String>) =
    ecrireSelection(selection, l.id)

private fun changerReference(
    l: LigneCommandeFournisseur,
    onChange: (List<LigneCommandeFournisseur>) -> Unit,
    lignes: List<LigneCommandeFournisseur>,
    valeur: String
) = blocLignesMaj(onChange, lignes, l.copy(ref = valeur))

/**
 * blocLignesLigneDepuis gets the current line as its base, so it can carry values over from the existing
 * line.
 */
private fun remplacerParProduit(
    l: LigneCommandeFournisseur,
    onChange: (List<LigneCommandeFournisseur>) -> Unit,
    lignes: List<LigneCommandeFournisseur>,
    p: ProduitFournisseur
) = blocLignesMaj(onChange, lignes, blocLignesLigneDepuis(p, l))

private fun changerDesignation(
    l: LigneCommandeFournisseur,
    onChange: (List<LigneCommandeFournisseur>) -> Unit,
    lignes: List<LigneCommandeFournisseur>,
    valeur: String
) = blocLignesMaj(onChange, lignes, l.copy(designation = valeur))

private fun changerQuantite(
    l: LigneCommandeFournisseur,
    onChange: (List<LigneCommandeFournisseur>) -> Unit,
    lignes: List<LigneCommandeFournisseur>,
    valeur: Double
) = blocLignesMaj(onChange, lignes, l.copy(quantite = valeur))

private fun changerPrixUnitaire(
    l: LigneCommandeFournisseur,
    onChange: (List<LigneCommandeFournisseur>) -> Unit,
    lignes: List<LigneCommandeFournisseur>,
    valeur: Double
) = blocLignesMaj(onChange, lignes, l.copy(prixHtUnite = valeur))

/**
 * The discount is clamped to the 0–100 range before storing: 120 becomes 100 and -5 becomes 0.
 */
private fun changerRemise(
    l: LigneCommandeFournisseur,
    onChange: (List<LigneCommandeFournisseur>) -> Unit,
    lignes: List<LigneCommandeFournisseur>,
    valeur: Double
) = blocLignesMaj(onChange, lignes, l.copy(remise = valeur.coerceIn(0.0, 100.0)))

/**
 * Moving up passes a step of -1; deplacerVersBas passes +1 for the same index i.
 */
private fun deplacerVersHaut(
    i: Int,
    lignes: List<LigneCommandeFournisseur>,
    onChange: (List<LigneCommandeFournisseur>) -> Unit
) = blocLignesDeplacer(lignes, onChange, i, -1)

private fun deplacerVersBas(
    i: Int,
    lignes: List<LigneCommandeFournisseur>,
    onChange: (List<LigneCommandeFournisseur>) -> Unit
) = blocLignesDeplacer(lignes, onChange, i, 1)
