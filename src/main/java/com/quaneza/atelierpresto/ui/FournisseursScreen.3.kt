/*
 * Shows a supplier's card and the dialogs opened from it. Its orders, mail contacts and product
 * catalogue each come from `CcpuApi` through a `LaunchedEffect` keyed on a counter. Each list is
 * held as a state where null means loading, with a separate error string beside it. Incrementing a
 * counter reruns its effect, which cancels any call still in flight and starts a fresh load. All
 * state holders go to `FicheFournisseurContent`, which reads and writes them; the dialogs below it
 * appear whenever their driving state is set.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier

import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.ContactMail
import com.quaneza.atelierpresto.model.Fournisseur
import com.quaneza.atelierpresto.model.ProduitFournisseur
import java.util.concurrent.CancellationException

/**
 * Owns every piece of per-supplier state inside `remember`, so it survives recomposition but is
 * lost when this composable leaves composition.
 */
@Composable
internal fun FicheFournisseur(
    f: Fournisseur,
    modifier: Modifier,
    remplirHauteur: Boolean,
    toutesCommandes: List<CommandeFournisseur>,
    onCommandesChange: (List<CommandeFournisseur>) -> Unit,
    onModifier: () -> Unit
) {
    // Commandes de CE fournisseur : chargées à l'ouverture depuis le serveur.
    // `null` = chargement en cours, `emptyList()` = aucune commande.
    val commandes = remember { mutableStateOf<List<CommandeFournisseur>?>(null) }
    // Holds the message of the last failed order load; it is null while loading or after success.
    val erreurCommandes = remember { mutableStateOf<String?>(null) }
    // A retry counter: moving it from 0 to 1 changes the effect key, so the order load runs again.
    val essaiCommandes = remember { mutableStateOf(0) }
    // Fiche de commande ouverte depuis cette liste (null = aucune).
    val ficheCommande = remember { mutableStateOf<CommandeFournisseur?>(null) }
    val erreurOuvertureCommande = remember { mutableStateOf<String?>(null) }
    val ouvertureEnCours = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Vue toujours fraîche de toutes les commandes, lue à la validation.
    val toutesCommandesRef = rememberUpdatedState(toutesCommandes)
    // Charge la liste ; `essaiCommandes` permet de relancer le chargement.
    LaunchedEffect(essaiCommandes.value) {
        // A supplier with no positive id is treated as having no orders, and the server is never
        // queried.
        if (f.id <= 0L) {
            commandes.value = emptyList()
            return@LaunchedEffect
        }
        // Clearing both values first makes the UI show loading rather than the stale list or the
        // old error.
        commandes.value = null
        erreurCommandes.value = null
        try {
            commandes.value = CcpuApi.commandesDuFournisseur(f.id)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a restarted or disposed effect stops instead of
            // recording the cancellation as a load error.
            throw e
        } catch (e: Throwable) {
            // Falls back to the exception's class name, then to a fixed text, so the error state
            // is never null after a failure.
            erreurCommandes.value = e.message ?: e::class.simpleName ?: "Erreur inconnue"
        }
    }
    // Contacts mail : même cycle de vie que les commandes (chargés depuis le serveur),
    // rechargés après tout ajout/modification/suppression via `essaiContacts`.
    val contacts = remember { mutableStateOf<List<ContactMail>?>(null) }
    val erreurContacts = remember { mutableStateOf<String?>(null) }
    val essaiContacts = remember { mutableStateOf(0) }
    val formulaireContactOuvert = remember { mutableStateOf(false) }
    val contactEdite = remember { mutableStateOf<ContactMail?>(null) }   // null + formulaire = ajout
    // A non-null value opens the delete confirmation dialog for that contact.
    val aSupprimer = remember { mutableStateOf<ContactMail?>(null) }
    // Catalogue : produits du fournisseur, chargés depuis le serveur.
    val catalogueOuvert = remember { mutableStateOf(false) }
    val catalogue = remember { mutableStateOf<List<ProduitFournisseur>?>(null) }
    val erreurCatalogue = remember { mutableStateOf<String?>(null) }
    val essaiCatalogue = remember { mutableStateOf(0) }

    LaunchedEffect(essaiContacts.value) {
        if (f.id <= 0L) {
            contacts.value = emptyList()
            return@LaunchedEffect
        }
        contacts.value = null
        erreurContacts.value = null
        try {
            contacts.value = CcpuApi.contactsFournisseur(f.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            erreurContacts.value = e.message ?: e::class.simpleName ?: "Erreur inconnue"
        }
    }
    // Chargé à la première ouverture (`catalogueOuvert`), puis gardé ; relancé sur erreur
    // via `essaiCatalogue`.
    LaunchedEffect(catalogueOuvert.value, essaiCatalogue.value) {
        // Loads only while the catalogue is open and either nothing is cached yet or the last
        // attempt failed. Closing and reopening after a successful load therefore reuses the
        // cached list.
        if (catalogueOuvert.value && (catalogue.value == null || erreurCatalogue.value != null)) {
            catalogue.value = null
            erreurCatalogue.value = null
            try {
                catalogue.value = CcpuApi.produitsFournisseur(f.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                erreurCatalogue.value = e.message ?: e::class.simpleName ?: "Erreur inconnue"
            }
        }
    }
    PrestoCard(modifier) {
        // Passes the mutable holders themselves rather than their values, so the content can open
        // dialogs and bump retry counters.
        FicheFournisseurContenu(f, remplirHauteur, onModifier, catalogueOuvert, contacts, contactEdite, formulaireContactOuvert, erreurContacts, essaiContacts, aSupprimer, scope, onCommandesChange, toutesCommandesRef, commandes, erreurCommandes, essaiCommandes, erreurOuvertureCommande, ouvertureEnCours, ficheCommande)
    }
    // Fiche d'une commande ouverte depuis la liste, modifiable.
    ficheCommande.value?.let { commande ->
        CommandeFournisseurDialog(
            commande = commande,
            toutesCommandes = toutesCommandes,
            onSave = { onCommandeModifiee(onCommandesChange, commandes, toutesCommandesRef, ficheCommande, it) },
            onDismiss = { ficheCommande.value = null },
        )
    }
    // Ajout/édition d'un contact mail.
    if (formulaireContactOuvert.value) {
        // A successful save bumps `essaiContacts`, which reloads the contact list from the server.
        ContactFournisseurDialog(
            f = f,
            contact = contactEdite.value,
            onSaved = { essaiContacts.value += 1 },
            onDismiss = { formulaireContactOuvert.value = false }
        )
    }
    // Confirmation de suppression d'un contact.
    aSupprimer.value?.let { c ->
        SuppressionContactDialog(
            contact = c,
            onSaved = { essaiContacts.value += 1 },
            onDismiss = { aSupprimer.value = null }
        )
    }
    // Catalogue du fournisseur.
    if (catalogueOuvert.value) {
        // Retry increments `essaiCatalogue`. Because the error is non-null at that point, the
        // effect's condition holds and the catalogue is fetched again.
        CatalogueFournisseurDialog(
            fournisseur = f.nom,
            catalogue = catalogue.value,
            erreur = erreurCatalogue.value,
            symbole = "€",
            onReessayer = { essaiCatalogue.value += 1 },
            onAjouter = null,
            onDismiss = { catalogueOuvert.value = false }
        )
    }
}
