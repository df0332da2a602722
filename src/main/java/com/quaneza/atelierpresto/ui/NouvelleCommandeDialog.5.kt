/*
 * Builds parts of the new-order form from the dialog's state: a supplier section with a search
 * field, a selectable list and a watch warning, then contact chips and imputation chips. Each list
 * holds an EtatListe that starts in Chargement, and each selection is a nullable ElementReference.
 * Every reload callback increments one shared counter.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.ElementReference

/** Bloc fournisseur du dialogue de nouvelle commande : recherche, liste et avertissement. */
@Composable
internal fun fournisseurBloc(
    wide: Boolean,
    recherche: MutableState<String>,
    fournisseurs: MutableState<EtatListe>,
    fournisseur: MutableState<ElementReference?>,
    erreurCreation: MutableState<String?>,
    rechargement: MutableState<Int>,
    modifier: Modifier,
) {
    FormSection(
        "Fournisseur", AppIcons.`package`, teal, tealSoft,
        modifier,
    ) {
        SearchField(
            query = recherche.value,
            onChangementRequete = remember { { recherche.value = it } },
            vide = "Rechercher un fournisseur…",
            modifier = Modifier.fillMaxWidth(),
        )
        ListeSelection(
            etat = fournisseurs.value,
            selection = fournisseur.value,
            onSelect = remember { {
                fournisseur.value = it
                // Picking another supplier clears any earlier creation error.
                erreurCreation.value = null
            } },
            onReessayer = remember { { rechargement.value++ } },
            vide = if (recherche.value.isBlank()) "Aucun fournisseur" else "Aucun fournisseur ne correspond à « ${recherche.value.trim()} »",
            hauteur = if (wide) 430.dp else 280.dp,
        )
        // The warning appears only when the selected supplier is flagged sousSurveillance, and
        // nothing is shown when no supplier is selected.
        fournisseur.value?.takeIf(ElementReference::sousSurveillance)?.let {
            AvertissementSurveillance(nom = it.libelle)
        }
    }
}

/** Contact : disponible seulement une fois le fournisseur choisi. */
@Composable
internal fun ContactContent(
    contacts: MutableState<EtatListe?>,
    contact: MutableState<ElementReference?>,
    rechargement: MutableState<Int>,
) {

    val c = contacts.value
    if (c == null) {
        Indication("Choisissez d'abord un fournisseur")
    } else {
        Pastilles(
            c,
            contact.value,
            remember { { contact.value = it } },
            remember { { rechargement.value++ } },
            "Aucun contact enregistré pour ce fournisseur",
        )
    }
}

@Composable
internal fun ImputationContent(
    imputations: MutableState<EtatListe>,
    imputation: MutableState<ElementReference?>,
    rechargement: MutableState<Int>,
) {
    Pastilles(
        imputations.value,
        imputation.value,
        remember { { imputation.value = it } },
        remember { { rechargement.value++ } },
        "Aucune imputation",
    )
}
