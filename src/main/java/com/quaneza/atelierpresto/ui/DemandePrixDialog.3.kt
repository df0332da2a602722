/*
 * Builds the two blocks of a price-request form: a header with reference, status summary,
 * imputation and observations, and an editable list of request lines fed either by blank lines or
 * by supplier catalogue products. Both blocks hold no copy of the request; every edit builds a new
 * value with copy and hands it to the caller's onChange, which must recompose with the updated
 * data. Dialog visibility and the selected product live in local remembered state.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.DemandePrix
import com.quaneza.atelierpresto.model.ElementReference
import com.quaneza.atelierpresto.model.LigneDemandePrix
import com.quaneza.atelierpresto.model.ProduitFournisseur

@Composable
private fun BlocEnTeteDemande(
    c: DemandePrix,
    tentative: Boolean,
    imputations: EtatListe<ElementReference>,
    onReessayerImputations: () -> Unit,
    onChange: (DemandePrix) -> Unit,
) {
    // The header fields are disabled whenever the request's lines are not modifiable, so header
    // and lines lock together.
    val lecture = !c.lignesModifiables
    val envoyees = c.fournisseurs.count { it.envoyee }
    // The imputation name is only found once the list state is Prete and holds the stored id;
    // while loading or failing it resolves to null and the field shows an empty name.
    val imputation = (imputations as? EtatListe.Prete)
        ?.elements
        ?.firstOrNull { it.id == c.idImputation }
    var observationsOuvertes by remember { mutableStateOf(false) }

    FormSection("Demande", AppIcons.file, primary, primarySoft, Modifier.fillMaxWidth()) {
        // The blank-reference error appears only after a save attempt (tentative), so a fresh
        // empty form is not flagged.
        TextFieldCustom(
            label = "Référence",
            value = c.reference,
            onValueChange = { onChange(c.copy(reference = it)) },
            enabled = !lecture,
            isError = tentative && c.reference.isBlank(),
            errorMsg = if (tentative && c.reference.isBlank()) "Une référence est requise" else "",
            modifier = Modifier.fillMaxWidth(),
        )
        DemandePrixStatutSummary(
            statut = c.statut,
            lignes = c.lignes.size,
            envoyees = envoyees,
            totalFournisseurs = c.fournisseurs.size,
        )
        ReferenceListeField(
            "Imputation",
            reference = ElementReference(c.idImputation ?: 0L, imputation?.nom.orEmpty()),
            etat = imputations,
            enabled = !lecture,
            modifier = Modifier.fillMaxWidth(),
            libelleVide = "Non imputée",
            optionsPrioritaires = emptyList(),
            onReessayer = onReessayerImputations,
            onValueChange = { onChange(c.copy(idImputation = it?.id)) },
        )
        LedgerField(
            "Observations",
            c.observations,
            enabled = !lecture,
            previewPlaceholder = "Aucune observation sur la demande",
            onClick = { observationsOuvertes = true },
        )
    }

    // Confirming in the dialog writes the observations through onChange; dismissing resets the
    // flag that keeps it open.
    if (observationsOuvertes) {
        ObservationsDialog(
            c.observations,
            "de la demande",
            lecture,
            { onChange(c.copy(observations = it)) },
            { observationsOuvertes = false },
        )
    }
}

@Composable
private fun BlocLignesDemande(
    lignes: List<LigneDemandePrix>,
    modifiable: Boolean,
    onChange: (List<LigneDemandePrix>) -> Unit,
    nouvelle: () -> LigneDemandePrix,
    catalogue: List<ProduitFournisseur>,
    erreurCatalogue: String,
    onReessayerCatalogue: () -> Unit,
) {
    var selection by remember { mutableStateOf<ProduitFournisseur?>(null) }
    var aMontrer by remember { mutableStateOf<ProduitFournisseur?>(null) }
    var catalogueOuvert by remember { mutableStateOf(false) }
    // The catalogue lambda below is remembered and rebuilt only when nouvelle changes, so it reads
    // lines and onChange through these holders; without them it would merge into the list captured
    // at first composition and drop later edits.
    val lignesActuelles = rememberUpdatedState(lignes)
    val onChangeActuel = rememberUpdatedState(onChange)
    val ajouterDuCatalogue = remember(nouvelle) { { produit: ProduitFournisseur ->
        val ligne = lignesActuelles.value.firstOrNull { ligne -> ligne.designation == produit.designation }
        if (ligne != null) {
            onChangeActuel.value(lignesActuelles.value.map {
                if (it.id == ligne.id) it.copy(quantite = ((it.quantite.toDoubleOrNull() ?: 0.0) + 1.0).toString(), prixCible = produit.prixUnitaire) else it
            })
        } else onChangeActuel.value(lignesActuelles.value + nouvelle().copy(designation = produit.designation, chercheurId = produit.idArticle, compteId = produit.idCompte, quantite = "1", prixCible = produit.prixUnitaire))
    } }
    val fermerCatalogue = remember { { catalogueOuvert = false } }

    PrestoCard(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
                CardSectionHeader("Lignes", AppIcons.box, primary, primarySoft)
                Spacer(Modifier.width(8.dp))
                CountBadge(lignes.size)
            }
            // Adding from the catalogue or as a blank line is offered only while the lines are
            // modifiable.
            if (modifiable) {
                PrestoButton("Catalogue", { catalogueOuvert = true }, leadingIcon = AppIcons.box)
                Spacer(Modifier.width(8.dp))
                PrestoButton("Ajouter", { onChange(lignes + nouvelle()) }, leadingIcon = AppIcons.plus)
            }
        }
        Spacer(Modifier.height(10.dp))
        if (lignes.isEmpty()) EmptyHint(
            if (modifiable) "Ajoutez des lignes pour constituer cette demande." else "Aucune ligne dans cette demande.",
            Modifier.fillMaxWidth(),
            icon = AppIcons.box,
        )
        else lignes.forEach { ligne ->
            val supprimerLigne = remember(ligne.id, lignes, onChange) {
                {
                    onChange(lignes.filterNot { it.id == ligne.id })
                    Unit
                }
            }
            // Keying by id keeps each card's internal state with its line when others are removed.
            // The edit lambda replaces the line with the same id. Consulting an article does
            // nothing without chercheurId; otherwise it uses the catalogue product with that
            // idArticle, or builds one from the line's own fields.
            key(ligne.id) { DesignationCard(ligne, { ligne: LigneDemandePrix -> onChange(lignes.map { if (it.id == ligne.id) ligne else it }) }, supprimerLigne, modifiable, onConsulterArticle = { ligne.chercheurId?.let { id -> selection = catalogue.firstOrNull { produit -> produit.idArticle == id } ?: ProduitFournisseur(idChercheur = id, designation = ligne.designation, idArticle = ligne.chercheurId, idCompte = ligne.compteId) ; aMontrer = selection } }) }
            Spacer(Modifier.height(10.dp))
        }
    }
    // The dialog can call ajouterDuCatalogue several times before closing, and each call merges
    // into the latest list.
    if (catalogueOuvert) CatalogueFournisseurDialog("Tous fournisseurs", catalogue, erreurCatalogue, "€", onReessayerCatalogue, ajouterDuCatalogue, fermerCatalogue, "Catalogue produits", true)
}
