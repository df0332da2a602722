/*
 * Shows the supplier-order tracking table and keeps the parent's order list up to date, since the
 * parent owns that list and receives every new version through onCommandesChange. Changes to the
 * search fields or the "mine only" toggle restart a delayed server query. Its result is merged
 * with the local rows, then filtered and sorted again on this side. Only verified statuses are
 * shown, narrowed further by the status dropdown. Opening a row first loads its full detail and
 * then shows the edit dialog. A new order is added as a local row and opened through the aOuvrir
 * effect, while a five-minute timer bumps rechargement to trigger a fresh reload.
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
import com.quaneza.atelierpresto.model.StatutCommande
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Width of the status column in the wide layout; the compact layout uses 110.dp instead.
 */
private val LARGEUR_STATUT = 116.dp

/** Liste / tableau de suivi des commandes fournisseurs. */
@Composable
fun CommandesFournisseurScreen(
    commandes: List<CommandeFournisseur>,
    onCommandesChange: (List<CommandeFournisseur>) -> Unit,
) {
    // The user's full name is used as the buyer filter for the server, for the "Que mes commandes"
    // match and as the redacteur of new orders; with no user, an empty name is sent and stored.
    val utilisateur = Session.utilisateur
    var rechNumero by remember { mutableStateOf("") }
    var rechFournisseur by remember { mutableStateOf("") }
    var rechAffaire by remember { mutableStateOf("") }
    var queMesCommandes by remember { mutableStateOf(false) }
    var filtreStatut by remember { mutableStateOf<StatutCommande?>(null) }
    // selectionId only highlights a row, while fiche is the order shown in
    // CommandeFournisseurDialog and setting it to null closes that dialog.
    var selectionId by remember { mutableStateOf<String?>(null) }
    var fiche by remember { mutableStateOf<CommandeFournisseur?>(null) }
    // Shown under the title; a successful server load clears it, a failed open or load replaces
    // it.
    var erreur by remember { mutableStateOf<String?>(null) }
    // Les commandes du serveur (id "cmd-api-…") remplacent les précédentes ; les lignes locales
    // sont conservées à la suite.
    // On refait une passe toutes les 5 min pour intégrer les commandes saisies hors ligne par les autres.
    var rechargement by remember { mutableStateOf(0) }
    var derniereActualisation by remember { mutableStateOf<String?>(null) }
    // Coroutines outlive the composition that started them, so after the delay and the network
    // call they read the current list through this instead of the one captured at launch.
    val commandesActuelles by rememberUpdatedState(commandes)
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
    var fournisseursConnus by remember { mutableStateOf<List<String>>(emptyList()) }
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
    var choixNouvelle by remember { mutableStateOf(false) }
    // Order waiting to be opened once the creation has been handed to the parent; consumed by the
    // effect further down.
    var aOuvrir by remember { mutableStateOf<CommandeFournisseur?>(null) }
    val scope = rememberCoroutineScope()
    // Garde anti double-clic : on ignore les ouvertures tant qu'une est déjà en cours.
    var ouvertureEnCours by remember { mutableStateOf(false) }
    // Ouvre la fiche : on charge le détail complet avant d'afficher.
    val ouvrir: (CommandeFournisseur) -> Unit = { c ->
        if (!ouvertureEnCours) {
            // Set before launching, so a second click during the detail load is ignored; it is
            // reset after both success and failure.
            ouvertureEnCours = true
            selectionId = c.id
            scope.launch {
                runCatching { detailleCommande(c) }
                    .onSuccess { cmd ->
                        fiche = cmd
                        // The detailed version replaces the row with the same id in the latest
                        // list; if no id matches, the list is sent back unchanged.
                        onCommandesChange(commandesActuelles.map { if (it.id == cmd.id) cmd else it })
                    }
                    .onFailure { erreur = "Ouverture de la commande « ${c.numeroLibelle} » : ${it.message ?: "erreur"}" }
                ouvertureEnCours = false
            }
        }
    }
    // A single click only highlights; opening goes through ouvrir.
    val selectionner: (CommandeFournisseur) -> Unit = { selectionId = it.id }

    // maxWidth from BoxWithConstraints decides the compact layout used by the table.
    BoxWithConstraints(Modifier.fillMaxSize()) {
    val largeur = maxWidth
    Column(Modifier.fillMaxSize().padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Actualisation : recharge le serveur (LaunchedEffect ci-dessus, déclenché par rechargement) et
            // remet à blanc les filtres de travail ; le tri place la commande la plus récente en tête.
            IconButton(onClick = {
                rechNumero = ""; rechFournisseur = ""; rechAffaire = ""
                selectionId = null
                rechargement++
            }) { Text("⟳", fontSize = 20.sp) }
            Text(
                "Commandes fournisseurs",
                modifier = Modifier.weight(1f),
                fontSize = 22.sp, fontWeight = FontWeight.Bold
            )
            Button(onClick = { choixNouvelle = true }) { Text("＋ Nouvelle commande") }
        }
        Spacer(Modifier.height(10.dp))
        erreur?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
            OutlinedTextField(
                value = rechNumero,
                onValueChange = { rechNumero = it.filter { c -> c.isDigit() }.take(6) },
                label = { Text("Numéro") },
                singleLine = true,
                modifier = Modifier.width(140.dp)
            )
            // Recherche libre, avec suggestions : on choisit le bon nom dans la liste plutôt que de
            // le retaper (les libellés viennent du serveur CCPU).
            AutoCompleteChampLibre(
                value = rechFournisseur,
                onValueChange = { rechFournisseur = it },
                suggestions = fournisseursConnus,
                label = "Fournisseur",
                placeholder = "Rechercher…",
                modifier = Modifier.width(240.dp)
            )
            // Recherche libre : on cherche sur n'importe quelle partie du numéro d'affaire
            // (début, milieu ou fin, ex. "407", "25/0040" ou "/14").
            OutlinedTextField(
                value = rechAffaire, onValueChange = { rechAffaire = it },
                label = { Text("Affaire (n° partiel)") }, singleLine = true,
                modifier = Modifier.width(170.dp)
            )
            FilterChip(
                selected = queMesCommandes, onClick = { queMesCommandes = !queMesCommandes },
                label = { Text("Que mes commandes") }
            )
            // null is placed first in the options and shown as "Tous", clearing the status filter.
            LabeledDropdown("Statut suivi", filtreStatut?.libelle ?: "Tous",
                listOf(null) + StatutCommande.entries.filter { it.verifiee },
                { it?.libelle ?: "Tous" }) { filtreStatut = it }
            Spacer(Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.End) {
                // This sum equals the size of visibles, so it ignores the status dropdown and the
                // verified test.
                Text("${parStatut.values.sumOf { it.size }} commande(s)", fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                // L'état des commandes est rafraîchi automatiquement toutes les 5 min ; l'horodatage
                // confirme que la donnée n'est pas figée.
                val maj = derniereActualisation
                if (maj != null) {
                    Text("Mis à jour $maj · actualisation auto toutes les 5 min",
                        fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        Spacer(Modifier.height(10.dp))

        // Table des commandes : entête puis lignes filtrées par statut.
        Surface(tonalElevation = 1.dp, modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Under 1380 dp the flexible columns get smaller weights and the status column narrows
            // to 110 dp.
            val compact = largeur < 1380.dp
            Column(Modifier.fillMaxSize()) {
                Row(
                    Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.secondaryContainer).padding(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    HeaderLabel("N°", 120.dp)
                    HeaderLabel("Fournisseur", Modifier.weight(if (compact) 0.7f else 1f).padding(horizontal = 4.dp))
                    HeaderLabel("Type", 76.dp)
                    HeaderLabel("\u00C9l. ref.", 72.dp)
                    HeaderLabel("Affaire", Modifier.weight(if (compact) 0.6f else 0.8f).padding(horizontal = 4.dp))
                    HeaderLabel("\u00C9diteur", 96.dp)
                    HeaderLabel("Reçue", Modifier.weight(if (compact) 0.75f else 1f).padding(horizontal = 4.dp))
                    HeaderLabel("Statut", if (compact) 110.dp else LARGEUR_STATUT)
                    HeaderLabel("Montant total", Modifier.width(104.dp), haut = true)
                    HeaderLabel("R\u00E8glement", 80.dp, haut = true)
                    HeaderLabel("Ech\u00E9ancier", 90.dp, haut = true)
                }

                if (affichees.isEmpty()) {
                    Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                        Text("Aucune commande.", fontWeight = FontWeight.Bold)
                    }
                } else LazyColumn(Modifier.fillMaxWidth().weight(1f), contentPadding = PaddingValues(6.dp)) {
                    // Ids serve as LazyColumn keys, so they must be unique among the shown rows;
                    // LazyColumn rejects duplicate keys.
                    items(affichees, key = { it.id }) { c ->
                        CommandeFournisseurRowCompact(c, selectionId == c.id, { selectionner(c) }, { ouvrir(c) }, compact)
                        HorizontalDivider()
                    }
                }

            }
        }
    }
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

    // Choix vierge / copie + numéro, puis création locale et ouverture de la fiche.
    fun commandeCreee(numero: Long, choix: ChoixNouvelleCommande) {
        choixNouvelle = false
        val cree = CommandeFournisseur(
            id = "cmd-$numero",
            numero = numero.toInt(),
            redacteur = utilisateur?.nomComplet.orEmpty(),
            sourceCopieId = choix.copieDeId,
            clauseAppelOffre = choix.clauseAppelOffre
        )
        // The new row is appended to the list and the dialog closes at once; opening is deferred
        // to the aOuvrir effect, which runs after this composition.
        onCommandesChange(commandes + cree)
        aOuvrir = cree
    }
    if (choixNouvelle) {
        NouvelleCommandeDialog(
            onCreated = ::commandeCreee,
            onDismiss = { choixNouvelle = false }
        )
    }

    // Edits in the dialog replace the row with the same id and also refresh fiche and the
    // highlighted row, keeping the table, the selection and the dialog in step.
    fiche?.let { c ->
        CommandeFournisseurDialog(
            commande = c,
            toutes = commandes,
            onChange = { commande ->
                onCommandesChange(commandes.map { if (it.id == commande.id) commande else it })
                selectionId = commande.id
                fiche = commande
            },
            onDismiss = { fiche = null }
        )
    }
}
