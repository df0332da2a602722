/*
 * Shows the supplier-order tracking table and keeps the parent's order list up to date, since the
 * parent owns that list and receives every new version through onCommandesChange. Changes to the
 * search fields or the "mine only" toggle restart a delayed server query. Its result is merged
 * with the local rows, then filtered and sorted again on this side. Drafts and the two validation
 * queues get their own sections, and the list shows the verified statuses, narrowed by the status
 * pills. Opening a row first loads its full detail and then shows the edit dialog. A new order is
 * put first in the list and opened through the aOuvrir effect, while a five-minute timer bumps
 * rechargement to trigger a fresh reload.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.localDateTimeFr
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.StatutCommandeFournisseur
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Width of the status column of the order tables.
 */
internal val LARGEUR_STATUT = 116.dp

/** Liste / tableau de suivi des commandes fournisseurs. */
@Composable
fun CommandesFournisseurScreen(
    commandes: List<CommandeFournisseur>,
    onCommandesChange: (List<CommandeFournisseur>) -> Unit,
) {
    // The user's full name is used as the buyer filter for the server, for the "Que mes commandes"
    // match and as the redacteur of new orders; with no user, an empty name is sent and stored.
    val utilisateur = Session.utilisateur
    val rechNumeroState = remember { mutableStateOf("") }
    var rechNumero by rechNumeroState
    val rechFournisseurState = remember { mutableStateOf("") }
    var rechFournisseur by rechFournisseurState
    val rechAffaireState = remember { mutableStateOf("") }
    var rechAffaire by rechAffaireState
    val queMesCommandesState = remember { mutableStateOf(false) }
    var queMesCommandes by queMesCommandesState
    val filtreStatutState = remember { mutableStateOf<StatutCommandeFournisseur?>(null) }
    var filtreStatut by filtreStatutState
    // selectionId only highlights a row, while fiche is the order shown in
    // CommandeFournisseurDialog and setting it to null closes that dialog.
    val selectionIdState = remember { mutableStateOf<String?>(null) }
    var selectionId by selectionIdState
    val ficheState = remember { mutableStateOf<CommandeFournisseur?>(null) }
    var fiche by ficheState
    // Shown under the title; a successful server load clears it, a failed open or load replaces
    // it.
    val erreurState = remember { mutableStateOf<String?>(null) }
    var erreur by erreurState
    // Les commandes du serveur (id "cmd-api-…") remplacent les précédentes ; les lignes locales
    // sont conservées à la suite.
    // On refait une passe toutes les 5 min pour intégrer les commandes saisies hors ligne par les autres.
    val rechargementState = remember { mutableStateOf(0) }
    var rechargement by rechargementState
    val derniereActualisationState = remember { mutableStateOf<String?>(null) }
    var derniereActualisation by derniereActualisationState
    // Coroutines outlive the composition that started them, so after the delay and the network
    // call they read the current list through this instead of the one captured at launch.
    val commandesActuellesState = rememberUpdatedState(commandes)
    val commandesActuelles by commandesActuellesState
    // Each key change cancels the running effect, including its pending delay, so typing "123"
    // quickly sends one query, 400 ms after the last digit. filtreStatut is not a key because the
    // status filter is applied locally only.
    LaunchedEffect(rechNumero, rechFournisseur, rechAffaire, queMesCommandes, rechargement) {
        // Temporisation : on n'interroge pas le serveur à chaque frappe.
        delay(400)
        try {
            val serveur = CcpuApi.listeCommandesFournisseurs(
                acheteur = if (queMesCommandes) utilisateur?.nomComplet.orEmpty() else "",
                affaire = rechAffaire, numero = rechNumero, fournisseur = rechFournisseur
            )
            erreur = null
            derniereActualisation = localDateTimeFr().let { (jour, heure) -> "$jour à $heure" }
            // Server rows come first, then every row not starting with "cmd-api-"; e.g. 3 server
            // rows plus a current list of 2 server rows and local "cmd-12" give 4 rows.
            onCommandesChange(serveur + commandesActuelles.filterNot { it.id.startsWith("cmd-api-") })
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a restart caused by a new keystroke is not shown as
            // an error.
            throw e
        } catch (e: Throwable) {
            // Falls back to the exception class name, then to a fixed text, so the error line is
            // never empty.
            erreur = e.message ?: e::class.simpleName ?: "Erreur inconnue"
        }
    }
    // Rechargement automatique toutes les 5 minutes
    LaunchedEffect(rechargement) {
        // After 300 000 ms the increment relaunches this effect and the load effect. A manual
        // refresh changes the key too, so it also restarts the five-minute wait.
        delay(300_000)
        rechargement++
    }

    // Suggestions pour la recherche "Fournisseur" : on pioche dans le référentiel officiel.
    val fournisseursConnusState = remember { mutableStateOf<List<String>>(emptyList()) }
    var fournisseursConnus by fournisseursConnusState
    // Runs once while the screen stays composed; any failure leaves the suggestion list empty
    // instead of showing an error.
    LaunchedEffect(Unit) {
        fournisseursConnus = runCatching { CcpuApi.listeFournisseurs().map { it.libelle }.distinct() }
            .getOrDefault(emptyList())
    }

    // Recomputed only when one of these keys changes; filtreStatut is left out and applied
    // afterwards to build affichees.
    val visibles = remember(commandes, rechNumero, rechFournisseur, rechAffaire, queMesCommandes, utilisateur) {
        // Only digits are compared, so "12a3" becomes "123" and matches order 41235 anywhere in
        // its number.
        val numeroChiffres = rechNumero.filter { it.isDigit() }
        commandes
            .filter { numeroChiffres.isEmpty() || it.numero.toString().contains(numeroChiffres) }
            .filter { rechFournisseur.isBlank() || it.fournisseur.contains(rechFournisseur.trim(), true) }
            .filter { rechAffaire.isBlank() || it.id.startsWith("cmd-api-") || it.affaire.contains(rechAffaire.trim(), true) }
            .filter { !queMesCommandes || it.redacteur.equals(utilisateur?.nomComplet, true) }
            // Plus récente d'abord ; à date égale, le numéro le plus élevé en tête.
            .sortedWith(compareByDescending<CommandeFournisseur> { it.dateTri }.thenByDescending { it.numero })
    }
    // Grouping by status feeds the total count, which therefore includes rows whose status is not
    // verified and is not shown in the table.
    val parStatut = visibles.groupBy { it.statut }
    // A row appears only if its status is verified and, when a status is picked in the dropdown,
    // equals it.
    val affichees = visibles.filter {
        it.statut.verifiee && (filtreStatut == null || it.statut == filtreStatut)
    }

    // Création d'une nouvelle commande (bouton « + Nouvelle commande »)
    val choixNouvelleState = remember { mutableStateOf(false) }
    var choixNouvelle by choixNouvelleState
    // Order waiting to be opened once the creation has been handed to the parent; consumed by the
    // effect further down.
    val aOuvrirState = remember { mutableStateOf<CommandeFournisseur?>(null) }
    var aOuvrir by aOuvrirState
    val scope = rememberCoroutineScope()
    // Garde anti double-clic : on ignore les ouvertures tant qu'une est déjà en cours.
    val ouvertureEnCoursState = remember { mutableStateOf(false) }
    var ouvertureEnCours by ouvertureEnCoursState
    // Ouvre la fiche : on charge le détail complet avant d'afficher.
    val ouvrir: (CommandeFournisseur) -> Unit = { c ->
        onOuvrirCommande(scope, selectionIdState, ficheState, ouvertureEnCoursState, onCommandesChange, erreurState, commandesActuellesState, c)
    }
    // A single click only highlights; opening goes through ouvrir.
    val selectionner: (CommandeFournisseur) -> Unit = { selectionId = it.id }

    // maxWidth from BoxWithConstraints decides between the wide and the narrow layout.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        CommandesFournisseurScreenLambda54(
            rechNumeroState, rechFournisseurState, fournisseursConnusState, rechAffaireState, queMesCommandesState,
            filtreStatutState, parStatut, selectionner, ouvrir, selectionIdState, affichees, erreurState,
            derniereActualisationState, rechargementState, choixNouvelleState,
        )
    }

    // Ouverture différée d'une commande juste créée.
    LaunchedEffect(aOuvrir) {
        // aOuvrir is cleared first, so the relaunch caused by that change finds null and does
        // nothing.
        aOuvrir?.let { c ->
            aOuvrir = null
            ouvrir(c)
        }
    }

    // Création sur le serveur, puis la commande est mise en tête de liste et sa fiche ouverte.
    if (choixNouvelle) {
        NouvelleCommandeDialog(
            onCreee = { id, choix -> commandeCreee(utilisateur, onCommandesChange, commandes, choixNouvelleState, aOuvrirState, id, choix) },
            onDismiss = { choixNouvelle = false }
        )
    }

    // Edits in the dialog replace the row with the same id and also refresh fiche and the
    // highlighted row, keeping the table, the selection and the dialog in step.
    fiche?.let { c ->
        CommandeFournisseurDialog(
            commande = c,
            toutesCommandes = commandes,
            onSave = { commande ->
                enregistrerEtAfficher({ enregistrer(onCommandesChange, commandes, selectionIdState, it) }, ficheState, commande)
            },
            onDismiss = { fiche = null }
        )
    }
}
