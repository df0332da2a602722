/*
 * Builds the body of the dialog that turns a price request into an order, stacking a request
 * summary card, an imputation section, an affectation section and a closing note in one column.
 * The composable keeps no state of its own. Every MutableState holder comes from the caller and is
 * passed down unchanged, and both sections receive the same erreur and rechargement holders.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.ElementReference
import com.quaneza.atelierpresto.model.FournisseurConsulte
import com.quaneza.atelierpresto.model.LigneDemandePrix

/**
 * Corps du dialog : résumé de la fiche, imputation et affectation en
 * cartes, et note d'accompagnement.
 */
@Composable
internal fun TransformationDemandePrixDialogBody(
    fournisseur: FournisseurConsulte,
    lignes: List<LigneDemandePrix>,
    idDemande: Long,
    imputations: MutableState<EtatListe>,
    imputation: MutableState<ElementReference?>,
    erreur: MutableState<String?>,
    rechargement: MutableState<Int>,
    affectations: MutableState<EtatListe>,
    affectation: MutableState<ElementReference?>,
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
            transformationSectionImputation(imputations, imputation, erreur, rechargement, this)
        }
        FormSection("Affectation", AppIcons.Layers, mint, mintSoft, Modifier.fillMaxWidth()) {
            // The same erreur and rechargement objects as in the imputation section are passed
            // here, so both sections work on one error value and one reload counter.
            transformationSectionAffectation(affectations, affectation, erreur, rechargement, this)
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

/** Carte de résumé d'une fiche : tuile d'icône (rouge si [alerte]), titre, sous-titre et badge. */
@Composable
internal fun ApercuFiche(icon: ImageVector, titre: String, alerte: Boolean, sousTitre: String, badge: String) {
    PrestoCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconTile(icon, if (alerte) danger else primary, if (alerte) dangerSoft else primarySoft, 44.dp)
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(titre, color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(sousTitre, color = textSecondary, fontSize = 12.sp)
            }
            Pill(badge, primary, primarySoft, bold = true)
        }
    }
}
