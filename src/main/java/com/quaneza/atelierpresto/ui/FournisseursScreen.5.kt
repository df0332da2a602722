/*
 * Holds the state and pieces of a supplier screen. FicheFournisseur keeps remembered state for one
 * open supplier sheet: its mail contacts, its catalogue, error texts and counters. The header and
 * the list items receive MutableState holders from their caller, so whatever they write is seen by
 * that caller.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.ContactMail
import com.quaneza.atelierpresto.model.Fournisseur
import com.quaneza.atelierpresto.model.ProduitFournisseur

@Composable
fun FicheFournisseur() {
    // Contacts de la fiche ouverte.
    var contacts by remember { mutableStateOf<List<ContactMail>>(emptyList()) }
    var erreurContacts by remember { mutableStateOf("") }
    var essaiContacts by remember { mutableStateOf(0) }
    var formulaireContact by remember { mutableStateOf(false) }
    // A null value means no contact is chosen, here for editing and on the next line for deletion.
    var contactEdite by remember { mutableStateOf<ContactMail?>(null) }
    var contactASupprimer by remember { mutableStateOf<ContactMail?>(null) }

    // Catalogue de la fiche ouverte.
    var catalogueOuvert by remember { mutableStateOf(false) }
    var catalogue by remember { mutableStateOf<List<ProduitFournisseur>>(emptyList()) }
    var erreurCatalogue by remember { mutableStateOf("") }
    var essaiCatalogue by remember { mutableStateOf(0) }
}

@Composable
internal fun FournisseursScreenHeader(
    fournisseurs: MutableState<List<Fournisseur>?>,
    rechargement: MutableState<Int>,
    aModifier: MutableState<Fournisseur?>,
    formulaireOuvert: MutableState<Boolean>,
) {
    ScreenHeader(
        title = "Fournisseurs",
        subtitle = when (val f = fournisseurs.value) {
            null -> "Chargement des fournisseurs…"
            else -> "${f.size} fournisseur${if (f.size > 1) "s" else ""} · boutique.example"
        },
        icon = AppIcons.`package`,
    ) {
        SoftButton("Actualiser", {
            // The counter gets a new value on every tap, so a caller that watches it sees each
            // request.
            rechargement.value = rechargement.value + 1
        }, height = 44.dp, icon = AppIcons.reset)
        GradientButton("Nouveau fournisseur", {
            // aModifier is cleared before the form opens, so no supplier chosen earlier stays
            // attached to it.
            aModifier.value = null; formulaireOuvert.value = true
        }, icon = AppIcons.plus)
    }
}

// Met à jour le texte de recherche saisi.
private fun rechercheModifiee(recherche: MutableState<String>): (String) -> Unit = { recherche.value = it }

/**
 * Each key joins id and name with "|", so id 7 named Dupont gives "7|Dupont". Lazy list keys must
 * be unique, so two suppliers with the same id and name would clash.
 */
private fun LazyListScope.fournisseursItems(
    trouves: List<Fournisseur>,
    selection: MutableState<Fournisseur?>,
) = itemsIndexed(trouves, key = { _, it: Fournisseur -> "${it.id}|${it.nom}" }) { i, _ ->
    FournisseurItem(trouves, selection)(this, i)
}

/**
 * Carte de la liste : recherche, puis erreur (rien de chargé), chargement, liste vide ou lignes.
 * Large, la liste prend la hauteur de la carte ; sinon elle défile au-delà de 420 dp.
 */
@Composable
internal fun FournisseurListCard(
    fournisseurs: List<Fournisseur>,
    wide: Boolean,
    query: String,
    onQueryChange: (String) -> Unit,
    errorMessage: String?,
    onRetry: () -> Unit,
    selection: MutableState<Fournisseur?>,
    chargement: Boolean,
    modifier: Modifier,
) {
    PrestoCard(modifier, padding = PaddingValues(0.dp)) {
        Box(Modifier.padding(16.dp)) {
            SearchField(query, onQueryChange, "Nom, adresse, code postal, ville, pays…", Modifier.fillMaxWidth())
        }
        HorizontalDivider(color = line)
        when {
            errorMessage != null -> ErrorState("Chargement impossible", errorMessage, onRetry)
            chargement -> LoadingState("Chargement des fournisseurs…")
            fournisseurs.isEmpty() -> EmptyState(
                "Aucun fournisseur",
                if (query.isBlank()) "Le serveur n'a renvoyé aucun fournisseur."
                else "Aucun fournisseur ne correspond à « ${query.trim()} ».",
                if (query.isBlank()) null else { { onQueryChange("") } },
            )
            else -> LazyColumn(Modifier.fillMaxWidth().then(if (wide) Modifier.weight(1f) else Modifier.heightIn(max = 420.dp))) {
                fournisseursItems(fournisseurs, selection)
            }
        }
    }
}
