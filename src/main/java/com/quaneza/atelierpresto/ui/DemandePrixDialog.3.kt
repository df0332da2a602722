/*
 * Builds the two blocks of a price-request form: a header with object, business, date,
 * imputation, counters and observations, and an editable list of request lines fed either by blank
 * lines or by supplier catalogue products. Both blocks hold no copy of the request; every edit
 * builds a new value with copy and hands it to the caller's onChange, which must recompose with
 * the updated data. Dialog visibility and the selected line live in local remembered state.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.DemandePrix
import com.quaneza.atelierpresto.model.LigneDemandePrix
import com.quaneza.atelierpresto.model.ProduitFournisseur

@Composable
internal fun BlocEnTeteDemande(
    c: DemandePrix,
    tentative: Boolean,
    imputations: EtatListe,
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
    val observationsOuvertes = remember { mutableStateOf(false) }

    FormSection("Demande", AppIcons.file, primary, primarySoft, Modifier.fillMaxWidth()) {
        ContenuEnTeteDemande(
            c, onChange, lecture, tentative, imputation, imputations, onReessayerImputations,
            envoyees, observationsOuvertes,
        )
    }

    // Confirming in the dialog writes the observations through onChange; dismissing resets the
    // flag that keeps it open.
    if (observationsOuvertes.value) {
        ObservationsDialog(
            c.observations,
            "de la demande",
            lecture,
            { onChange(c.copy(observations = it)) },
            { observationsOuvertes.value = false },
        )
    }
}

@Composable
internal fun BlocLignesDemande(
    lignes: List<LigneDemandePrix>,
    modifiable: Boolean,
    onChange: (List<LigneDemandePrix>) -> Unit,
    nouvelle: () -> LigneDemandePrix,
    catalogue: List<ProduitFournisseur>?,
    erreurCatalogue: String?,
    onReessayerCatalogue: () -> Unit,
) {
    // Key of the highlighted line and key of a freshly added line waiting for the focus; an empty
    // string means none.
    val selection = remember { mutableStateOf("") }
    val aMontrer = remember { mutableStateOf("") }
    val catalogueOuvert = remember { mutableStateOf(false) }
    // The catalogue lambda below is remembered and rebuilt only when nouvelle changes, so it reads
    // lines and onChange through these holders; without them it would merge into the list captured
    // at first composition and drop later edits.
    val lignesActuelles = rememberUpdatedState(lignes)
    val onChangeActuel = rememberUpdatedState(onChange)
    val ajouter = remember(nouvelle) { { produit: ProduitFournisseur ->
        ajouterDuCatalogue(nouvelle, lignesActuelles, onChangeActuel, produit)
    } }
    val fermerCatalogue = remember { { catalogueOuvert.value = false } }

    PrestoCard(modifier = Modifier.fillMaxWidth(), padding = PaddingValues(0.dp)) {
        blocLignesDemande(lignes, modifiable, nouvelle, onChange, catalogue, selection, aMontrer, catalogueOuvert)
    }
    // The dialog can call ajouter several times before closing, and each call merges into the
    // latest list.
    if (catalogueOuvert.value) CatalogueFournisseurDialog("Tous fournisseurs", catalogue, erreurCatalogue, "€", onReessayerCatalogue, ajouter, fermerCatalogue, "Catalogue produits", true)
}
