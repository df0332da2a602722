/*
 * Private composables that build the header fields of a supplier order form and arrange them in
 * rows. Each field reads one property of the order and, on edit, passes a modified copy of the
 * whole order to onCommandeChange, so the caller owns the state and must feed the new order back
 * in. The modifiable flag turns into readOnly on every editable field. The row helpers take each
 * field as a composable slot that receives a weighted Modifier, then lay out either all six fields
 * in one row or three per row across two rows.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.ElementReference

// Form fields of the order header block and the rows that arrange them.

@Composable
internal fun DateLivraisonField(
    commande: CommandeFournisseur,
    onCommandeChange: (CommandeFournisseur) -> Unit,
    modifiable: Boolean,
    modifier: Modifier = Modifier
) {
    // Marked mandatory, and an edit replaces only dateLivraison in the copied order.
    DateFormField(
        label = "Date de livraison",
        value = commande.dateLivraison,
        onValueChange = { onCommandeChange(commande.copy(dateLivraison = it)) },
        readOnly = !modifiable,
        mandatory = true,
        modifier = modifier
    )
}

/**
 * The affectation parameter shadows the receiver's property of the same name, which is why the
 * stored label is reached through this.affectation. A selection writes the label and the reference
 * id in a single copy, so the two never get out of step. The indication text is shown as the
 * field's error.
 */
@Composable
internal fun CommandeFournisseur.AffectationField(
    affectation: ElementReference?,
    listes: ListesEnTete,
    onCommandeChange: (CommandeFournisseur) -> Unit,
    indication: String?,
    modifiable: Boolean,
    modifier: Modifier = Modifier
) {
    SelectFormField(
        label = "Affectation",
        // Falls back to the order's stored label when no reference is selected
        value = affectation?.libelle ?: this.affectation,
        options = listes.affectations,
        optionLabel = { it.libelle },
        selectedOption = affectation,
        onOptionSelected = { affectationSelectionnee ->
            onCommandeChange(
                copy(
                    affectation = affectationSelectionnee.libelle,
                    references = references.copy(idAffectation = affectationSelectionnee.id)
                )
            )
        },
        error = indication,
        readOnly = !modifiable,
        modifier = modifier
    )
}

@Composable
internal fun RefFournisseurField(
    commande: CommandeFournisseur,
    onCommandeChange: (CommandeFournisseur) -> Unit,
    modifiable: Boolean,
    modifier: Modifier = Modifier
) {
    // Free-text edit that replaces only refFournisseur.
    FormField(
        label = "Réf. fournisseur",
        value = commande.refFournisseur,
        onValueChange = { onCommandeChange(commande.copy(refFournisseur = it)) },
        readOnly = !modifiable,
        modifier = modifier
    )
}

@Composable
internal fun AffaireField(
    commande: CommandeFournisseur,
    onCommandeChange: (CommandeFournisseur) -> Unit,
    modifiable: Boolean,
    modifier: Modifier = Modifier
) {
    // Free-text edit that replaces only affaire.
    FormField(
        label = "Affaire N°",
        value = commande.affaire,
        onValueChange = { onCommandeChange(commande.copy(affaire = it)) },
        readOnly = !modifiable,
        modifier = modifier
    )
}

@Composable
internal fun CommandeFournisseur.TotalField(
    symboleDevise: String,
    modifier: Modifier = Modifier
) {
    // Display-only tile with no change callback, showing totalHt formatted with the given currency
    // symbol.
    HighlightTile(
        title = "Total HT",
        value = formatMontant(totalHt, symboleDevise),
        icon = AppIcons.euro,
        iconTint = Mint,
        backgroundTint = MintSoft,
        modifier = modifier
    )
}

@Composable
internal fun RowScope.FullFormRow(
    dateField: @Composable (Modifier) -> Unit,
    dateLivraisonField: @Composable (Modifier) -> Unit,
    affectationField: @Composable (Modifier) -> Unit,
    refFournisseurField: @Composable (Modifier) -> Unit,
    affaireField: @Composable (Modifier) -> Unit,
    totalField: @Composable (Modifier) -> Unit
) {
    // The weights sum to 6.9, so the date takes about 1/6.9 ≈ 14.5% of the row width and the total
    // takes 1.3/6.9 ≈ 18.8%.
    dateField(Modifier.weight(1f))
    dateLivraisonField(Modifier.weight(1.25f))
    affectationField(Modifier.weight(1.25f))
    refFournisseurField(Modifier.weight(1.05f))
    affaireField(Modifier.weight(1.05f))
    totalField(Modifier.weight(1.3f))
}

@Composable
internal fun RowScope.DatesAndAffectationRow(
    dateField: @Composable (Modifier) -> Unit,
    dateLivraisonField: @Composable (Modifier) -> Unit,
    affectationField: @Composable (Modifier) -> Unit
) {
    // The weights sum to 3.3, so each date gets about 30% of the width and the affectation about
    // 39%.
    dateField(Modifier.weight(1f))
    dateLivraisonField(Modifier.weight(1f))
    affectationField(Modifier.weight(1.3f))
}

@Composable
internal fun RowScope.ReferenceRow(
    refFournisseurField: @Composable (Modifier) -> Unit,
    affaireField: @Composable (Modifier) -> Unit,
    totalField: @Composable (Modifier) -> Unit
) {
    // Uses the same 1, 1 and 1.3 weights as DatesAndAffectationRow, so the columns of the two
    // stacked rows get matching proportions.
    refFournisseurField(Modifier.weight(1f))
    affaireField(Modifier.weight(1f))
    totalField(Modifier.weight(1.3f))
}
