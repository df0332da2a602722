/*
 * Builds the new-order dialog by keeping the supplier, contact, imputation and assignment choices
 * as remembered state and loading their option lists in three effects that all restart when a
 * reload counter changes. The same state objects are passed to contenuCommande and
 * boutonsCommande, which read and write them, so a change made there restarts the matching effect
 * here. Choosing a supplier starts the contact load, and the file-level derniereImputation is used
 * to preselect an imputation.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.ElementReference
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Top-level, so it outlives any single dialog; the first effect preselects the imputation whose id
 * equals it.
 */
internal var derniereImputation: Long? = null

@Composable
fun NouvelleCommandeDialog(
    onCreee: (Long, ChoixNouvelleCommande) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val creationEnCours = remember { mutableStateOf(false) }
    val erreurCreation = remember { mutableStateOf<String?>(null) }
    val recherche = remember { mutableStateOf("") }
    val fournisseurs = remember { mutableStateOf<EtatListe>(EtatListe.Chargement) }
    val fournisseur = remember { mutableStateOf<ElementReference?>(null) }
    val contacts = remember { mutableStateOf<EtatListe?>(null) }
    val contact = remember { mutableStateOf<ElementReference?>(null) }
    val imputations = remember { mutableStateOf<EtatListe>(EtatListe.Chargement) }
    val imputation = remember { mutableStateOf<ElementReference?>(null) }
    val affectations = remember { mutableStateOf<EtatListe>(EtatListe.Chargement) }
    val affectation = remember { mutableStateOf<ElementReference?>(null) }
    // Incrémenté pour relancer les chargements.
    val rechargement = remember { mutableStateOf(0) }

    // Chargement des imputations et affectations, puis préremplissage avec la dernière imputation utilisée.
    LaunchedEffect(rechargement.value) {
        // coroutineScope waits for both launches to finish, so the preselection below sees the
        // loaded imputations rather than Chargement.
        coroutineScope {
            launch { imputations.value = charger { CcpuApi.listeImputations() } }
            launch { affectations.value = charger { CcpuApi.listeAffectations() } }
        }
        // On ne préselectionne que si l'utilisateur n'a pas déjà choisi.
        if (imputation.value == null) {
            val liste = imputations.value as? EtatListe.Prete
            // If loading failed or no id matches, imputation stays null.
            imputation.value = liste?.elements?.firstOrNull { it.id == derniereImputation }
        }
    }

    // Fournisseurs, filtrés par la recherche dès la saisie (anti-rebond 300 ms).
    LaunchedEffect(recherche.value, rechargement.value) {
        // An empty search loads at once; each keystroke restarts the effect and cancels the
        // pending delay, so only a 300 ms pause reaches the query.
        if (recherche.value.isNotEmpty()) delay(300)
        // Setting Chargement first means the previous results are not shown while the new request
        // runs.
        fournisseurs.value = EtatListe.Chargement
        fournisseurs.value = charger {
            CcpuApi.listeFournisseurs(recherche.value)
        }
    }

    // Contacts du fournisseur choisi.
    LaunchedEffect(fournisseur.value?.id, rechargement.value) {
        // Clearing the contact first means a contact from the previous supplier never survives a
        // supplier change or a reload.
        contact.value = null
        val choisi = fournisseur.value
        if (choisi == null) {
            contacts.value = null
            return@LaunchedEffect
        }
        contacts.value = EtatListe.Chargement
        val resultat = charger { CcpuApi.listeContactsFournisseur(choisi.id) }
        contacts.value = resultat
        // Un seul contact possible : sélection automatique.
        (resultat as? EtatListe.Prete)?.elements?.singleOrNull()?.let { contact.value = it }
    }

    val listeContacts = (contacts.value as? EtatListe.Prete)?.elements

    // Checks run in display order and yield the first missing choice, or null once creation is
    // possible; a loaded but empty contact list lets the contact stay null, so Prete with no
    // elements moves on to the imputation check.
    val manquant = when {
        fournisseur.value == null -> "Choisissez le fournisseur"
        contacts.value !is EtatListe.Prete -> "Chargement des contacts…"
        contact.value == null && listeContacts.isNullOrEmpty().not() -> "Choisissez le contact"
        imputation.value == null -> "Choisissez l'imputation"
        affectation.value == null -> "Choisissez l'affectation"
        else -> null
    }

    DialogShell(
        title = "Nouvelle commande",
        subtitle = "Fournisseur, contact, imputation et affectation \u00B7 portail-commandes.example",
        icon = AppIcons.cart,
        onDismiss = onDismiss,
        maxWidth = 1100.dp,
        footer = {
            contenuDialogue(
                manquant = manquant,
                onDismiss = onDismiss,
                scope = scope,
                onCreee = onCreee,
                erreurCreation = erreurCreation,
                fournisseur = fournisseur,
                contact = contact,
                imputation = imputation,
                affectation = affectation,
                creationEnCours = creationEnCours,
                dialogShell = this,
            )
        },
    ) {
        // Receives rechargement so the content can increment it and rerun all three effects.
        nouvelleCommandeDialogContent(
            recherche = recherche,
            fournisseurs = fournisseurs,
            fournisseur = fournisseur,
            erreurCreation = erreurCreation,
            rechargement = rechargement,
            contacts = contacts,
            contact = contact,
            imputations = imputations,
            imputation = imputation,
            affectations = affectations,
            affectation = affectation,
        )
    }
}
