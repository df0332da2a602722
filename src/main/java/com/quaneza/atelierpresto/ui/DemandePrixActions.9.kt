/*
 * Builds the body of the dialog that turns a price request into an order, stacking a request
 * summary card, an imputation section, an affectation section and a closing note in one column.
 * The composable keeps no state of its own. Every MutableState holder comes from the caller and is
 * passed down unchanged, and both sections receive the same erreur and rechargement holders.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.FournisseurConsulte

/**
 * Corps du dialog : résumé de la fiche, imputation et affectation en
 * cartes, et note d'accompagnement.
 */
@Composable
private fun TransformationDemandePrixDialogBody(
    fournisseur: FournisseurConsulte,
    lignes: List<LigneDemandePrixConsultee>,
    idDemande: Long,
    imputations: MutableState<LoadState<List<Imputation>>>,
    imputation: MutableState<Imputation?>,
    erreur: MutableState<String?>,
    rechargement: MutableState<Int>,
    affectations: MutableState<LoadState<List<Affectation>>>,
    affectation: MutableState<Affectation?>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Only a count above one adds the plural "s", so 1 gives "1 ligne", 3 gives "3 lignes" and
        // an empty list gives "0 ligne".
        ApercuFiche(
            AppIcons.Package,
            fournisseur.nom,
            false,
            "${lignes.size} ligne${if (lignes.size > 1) "s" else ""} · prix à saisir dans la commande",
            "Demande N° $idDemande",
        )
        // The sections receive the state holders so they read and write them themselves.
        FormSection("Imputation", AppIcons.Pin, violet, violetSoft, Modifier.fillMaxWidth()) {
            TransformationDemandePrixDialogImputation(imputations, imputation, erreur, rechargement)
        }
        FormSection("Affectation", AppIcons.Layers, mint, mintSoft, Modifier.fillMaxWidth()) {
            // The same erreur and rechargement objects as in the imputation section are passed
            // here, so both sections work on one error value and one reload counter.
            TransformationDemandePrixDialogAffectation(affectations, affectation, erreur, rechargement)
        }
        // The note is fixed text and does not depend on any parameter.
        Text(
            text = "La commande est créée en rédaction chez ce fournisseur avec les lignes de la " +
                "demande, sans prix, et reprend les pièces jointes de la demande. Elle s'ouvre " +
                "ensuite pour que vous saisissiez les montants de l'offre retenue. La demande " +
                "passe « Clôturée ».",
            color = textSecondary,
            fontSize = 12.sp,
        )
    }
}
