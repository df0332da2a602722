/*
 * Builds a new-order form from remembered Compose state: a supplier section with a search field, a
 * selectable list and a watch warning, followed by contact chips and allocation chips. Each list
 * holds an EtatListe that starts in Chargement, and each selection is a nullable ElementReference.
 * Every reload callback increments one shared counter.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.ElementReference

@Composable
fun NouvelleCommandeDialog(
    client: PrestaClient?,
    onClose: () -> Unit,
    onCreated: (reference: String, libelle: String) -> Unit,
) {
    val wide = isWideLayout()

    // Incrémenté pour relancer le chargement des listes
    var rechargement by remember { mutableStateOf(0) }
    // Holds the creation error message, and null means no error.
    val erreurCreation = remember { mutableStateOf<String?>(null) }

    // ── Sélecteurs ─────────────────────────────────────────────────────────
    val fournisseurs = remember { mutableStateOf<EtatListe>(EtatListe.Chargement) }
    val fournisseur = remember { mutableStateOf<ElementReference?>(null) }
    val recherche = remember { mutableStateOf("") }

    // Unlike the other lists, null here means no supplier has been chosen yet, so a hint replaces
    // the contact chips.
    val contacts = remember { mutableStateOf<EtatListe?>(null) }
    val contact = remember { mutableStateOf<ElementReference?>(null) }

    val imputations = remember { mutableStateOf<EtatListe>(EtatListe.Chargement) }
    val imputation = remember { mutableStateOf<ElementReference?>(null) }

    FormSection(
        "Fournisseur", AppIcons.`package`, teal, tealSoft,
        Modifier.fillMaxWidth(),
    ) {
        SearchField(
            query = recherche.value,
            onChangementRequete = remember { { recherche.value = it } },
            vide = "Rechercher un fournisseur…",
            modifier = Modifier.fillMaxWidth(),
        )
        ListeSelection(
            liste = fournisseurs.value,
            selected = fournisseur.value,
            onSelect = remember { {
                fournisseur.value = it
                // Picking another supplier clears any earlier creation error.
                erreurCreation.value = null
            } },
            onRecharge = remember { { rechargement++ } },
            message = if (recherche.value.isBlank()) "Aucun fournisseur" else "Aucun fournisseur ne correspond à « ${recherche.value.trim()} »",
            largeurNom = if (wide) 430.dp else 280.dp,
        )
        // The warning appears only when the selected supplier is flagged sousSurveillance, and
        // nothing is shown when no supplier is selected.
        fournisseur.value?.takeIf(ElementReference::sousSurveillance)?.let {
            AvertissementSurveillance(libelle = it.libelle)
        }
    }

    // Contact : disponible seulement une fois le fournisseur choisi
    val c = contacts.value
    if (c == null) {
        Indication("Choisissez d'abord un fournisseur")
    } else {
        Pastilles(
            c,
            contact.value,
            remember { { contact.value = it } },
            remember { { rechargement++ } },
            "Aucun contact enregistré pour ce fournisseur",
        )
    }

    // Imputation
    Pastilles(
        imputations.value,
        imputation.value,
        remember { { imputation.value = it } },
        remember { { rechargement++ } },
        "Aucune imputation",
    )
}
