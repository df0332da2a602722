/*
 * Builds the header section of a price-request form and the header of its line grid, along with
 * small helpers that turn an edit into a callback. The header shows the request number, the
 * imputation, a row fed with the count of sent requests, and the observations. Every change is
 * made on a copy of the request or line and handed to the caller, so the caller owns the state.
 * Line edits pass the changed line and the full list to maj, and moves go through deplacer with a
 * step of one.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.DemandePrix
import com.quaneza.atelierpresto.model.ElementReference
import com.quaneza.atelierpresto.model.LigneDemandePrix
import com.quaneza.atelierpresto.model.ProduitFournisseur

/** Contenu de la section d'en-tête : numéro, imputation, envois et observations. */
@Composable
internal fun ColumnScope.ContenuEnTeteDemande(
    c: DemandePrix,
    onChange: (DemandePrix) -> Unit,
    lecture: Boolean,
    tentative: Boolean,
    imputation: ElementReference?,
    imputations: EtatListe,
    onReessayerImputations: () -> Unit,
    envoyees: Int,
    observationsOuvertes: MutableState<Boolean>,
) {
    FormRow { ligneObjetAffaireDate(c, onChange, lecture, tentative) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            "Imputation (adresse de livraison)",
            color = TextSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // In read mode the imputation is plain text, and an em dash stands in when no imputation
        // is set.
        if (lecture) {
            Text(imputation?.libelle ?: "\u2014", color = TextDark, fontSize = 13.sp)
        } else {
            // Picking a chip copies the request with only the chosen id set and hands it to
            // onChange; nothing is stored here.
            Pastilles(
                imputations,
                imputation,
                { choisie: ElementReference -> onChange(c.copy(idImputation = choisie.id)) },
                onReessayerImputations,
                "Aucune imputation",
            )
            // L'imputation est exigée dès la première tentative d'enregistrement.
            if (tentative && c.idImputation == null) {
                Text("Obligatoire", color = Danger, fontSize = 11.sp)
            }
        }
    }
    FormRow { compteursLignes(c, envoyees) }
    ZoneTexte(
        "Observation(s) (reprises sur le PDF)",
        c.observations,
        { onChange(c.copy(observations = it)) },
        lecture,
        lignesMin = 2,
    ) {
        // The trailing action gets the same MutableState the caller holds, so the open flag lives
        // outside this composable.
        boutonObservations(lecture, observationsOuvertes)
    }
}

/**
 * Copies the request with new observations text and keeps every other field as it was.
 */
private fun majObservations(onChange: (DemandePrix) -> Unit, c: DemandePrix, texte: String) {
    onChange(c.copy(observations = texte))
}

/** En-tête de la grille des lignes ; la colonne d'actions n'existe qu'en modification. */
@Composable
private fun RowScope.EnTeteLignesDemande(modifiable: Boolean) {
    // The weights 1.2, 4 and 0.8 add up to 6, so Désignation gets 4/6 of the width left after the
    // spacer.
    TableHeaderCell("R\u00e9f\u00e9rence", Modifier.weight(1.2f))
    TableHeaderCell("D\u00e9signation", Modifier.weight(4f))
    EnTeteNum("Qt\u00e9", 0.8f)
    if (modifiable) {
        // The 112 dp spacer reserves room for the action column only when lines can be edited.
        Spacer(Modifier.width(112.dp))
    }
}

private fun selectionnerLigne(l: LigneDemandePrix, selection: MutableState<String>) {
    // Stores the line's key, not its index.
    selection.value = l.cle
}

private fun choisirProduit(l: LigneDemandePrix, onChange: (List<LigneDemandePrix>) -> Unit, lignes: List<LigneDemandePrix>, p: ProduitFournisseur) {
    // The replacement line comes from remplir with the chosen product, not from a copy made here.
    maj(onChange, lignes, l.remplir(p))
}

private fun majDesignation(l: LigneDemandePrix, onChange: (List<LigneDemandePrix>) -> Unit, lignes: List<LigneDemandePrix>, valeur: String) {
    maj(onChange, lignes, l.copy(designation = valeur))
}

private fun majQuantite(l: LigneDemandePrix, onChange: (List<LigneDemandePrix>) -> Unit, lignes: List<LigneDemandePrix>, valeur: Double) {
    maj(onChange, lignes, l.copy(quantite = valeur))
}

internal fun monterLigne(i: Int, lignes: List<LigneDemandePrix>, onChange: (List<LigneDemandePrix>) -> Unit) {
    // A step of -1 moves toward the top, so index 3 targets 2.
    deplacer(lignes, onChange, i, -1)
}

internal fun descendreLigne(i: Int, lignes: List<LigneDemandePrix>, onChange: (List<LigneDemandePrix>) -> Unit) {
    // A step of +1 moves toward the bottom, so index 3 targets 4.
    deplacer(lignes, onChange, i, 1)
}
