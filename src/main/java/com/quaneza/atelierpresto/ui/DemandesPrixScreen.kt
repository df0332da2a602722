/*
 * The price-request tab: a search field, a "Mes demandes" toggle and status pills feed a delayed
 * server query (CcpuApi.listeDemandesPrix), whose result fills a table with one row per request. A
 * click selects a row and a double click opens the request in DemandePrixDialog; "Nouvelle demande"
 * opens the same dialog on an empty request. An order created from a request, or linked to it, is
 * loaded by its number and opens in CommandeFournisseurDialog, and its saves reach the shared
 * orders list through onCommandesChange.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.DemandePrix
import com.quaneza.atelierpresto.model.StatutDemandePrix
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Texte et fond de la pastille d'un statut de demande, dans les couleurs de la frise. */
fun couleursStatutDemande(s: StatutDemandePrix): Pair<Color, Color> = when (s) {
    StatutDemandePrix.EN_REDACTION -> Color(0xFF64748B) to surfaceSoft
    StatutDemandePrix.ENVOYEE -> primary to primarySoft
    StatutDemandePrix.CLOTUREE -> statusConformeText to mintSoft
    StatutDemandePrix.ANNULEE -> danger to dangerSoft
}

/** Onglet des demandes de prix fournisseurs. */
@Composable
fun DemandesPrixScreen(
    commandes: List<CommandeFournisseur>,
    onCommandesChange: (List<CommandeFournisseur>) -> Unit,
) {
    val utilisateur = Session.utilisateur
    var recherche by remember { mutableStateOf("") }
    var mesDemandes by remember { mutableStateOf(false) }
    var filtreStatut by remember { mutableStateOf<StatutDemandePrix?>(null) }
    // Each increment reloads the list, after a save in the dialog or a click on "Actualiser".
    var rechargement by remember { mutableStateOf(0) }
    // Null until the first answer, so the table shows the loading state only once.
    var demandes by remember { mutableStateOf<List<DemandePrix>?>(null) }
    var erreur by remember { mutableStateOf<String?>(null) }
    val selectionId = remember { mutableStateOf<Long?>(null) }
    // A non-null request is shown in DemandePrixDialog; null closes it.
    val fiche = remember { mutableStateOf<DemandePrix?>(null) }
    var commandeOuverte by remember { mutableStateOf<CommandeFournisseur?>(null) }
    val scope = rememberCoroutineScope()

    // Each key change cancels the pending query, so typing sends one query 400 ms after the last
    // key; "Mes demandes" filters on the user's full name, as the orders do for the buyer.
    LaunchedEffect(recherche, mesDemandes, filtreStatut, rechargement) {
        delay(400)
        try {
            demandes = CcpuApi.listeDemandesPrix(
                recherche, if (mesDemandes) utilisateur?.nomComplet.orEmpty() else "", filtreStatut,
            )
            erreur = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            erreur = e.message ?: e::class.simpleName ?: "Erreur inconnue"
        }
    }

    // Loads the full order before showing it; a failure goes to the header line.
    val ouvrirCommande: (Long) -> Unit = { id ->
        scope.launch {
            try {
                commandeOuverte = CcpuApi.ouvrirCommandeParNumero(id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                erreur = "Commande N° $id : " + (e.message ?: e::class.simpleName ?: "erreur inconnue")
            }
        }
    }

    Column(
        Modifier.fillMaxSize().padding(horizontal = 32.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        ScreenHeader(
            "Demandes de prix",
            erreur?.let { "Impossible de charger les demandes : $it" }
                ?: "Consultation des fournisseurs avant commande",
            AppIcons.euro,
        ) {
            SoftButton("Actualiser", { rechargement++ }, icon = AppIcons.reset, minHeight = 44.dp)
            GradientButton(
                "Nouvelle demande",
                onClick = { fiche.value = DemandePrix(redacteur = utilisateur?.nomComplet.orEmpty()) },
                icon = AppIcons.plus,
            )
        }
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SearchField(recherche, { recherche = it }, "N°, objet ou affaire", Modifier.width(320.dp))
            FilterPill("Mes demandes", mesDemandes, { mesDemandes = !mesDemandes }, accent = violet)
            FilterPill("Tous statuts", filtreStatut == null, { filtreStatut = null }, dot = false)
            StatutDemandePrix.entries.forEach { s ->
                FilterPill(s.label, filtreStatut == s, { filtreStatut = if (filtreStatut == s) null else s },
                    accent = couleursStatutDemande(s).first)
            }
        }
        PrestoCard(Modifier.fillMaxWidth().weight(1f), padding = PaddingValues(0.dp)) {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                val large = maxWidth > 900.dp
                val liste = demandes
                Column(Modifier.fillMaxSize()) {
                    if (large) TableHeaderRow(ComposableSingletonsDemandesPrixScreen.`lambda-1`)
                    when {
                        liste == null && erreur != null -> ErrorState("Demandes indisponibles", erreur.orEmpty()) { rechargement++ }
                        liste == null -> LoadingState("Chargement des demandes de prix…")
                        liste.isEmpty() -> EmptyState(
                            "Aucune demande de prix",
                            "Aucune demande ne correspond à ces critères.",
                        )
                        else -> LazyColumn(Modifier.fillMaxSize()) {
                            items(liste.size, key = { liste[it].id ?: it }) { DemandesPrixItem(liste, large, selectionId, fiche)(this, it) }
                        }
                    }
                }
            }
        }
    }

    fiche.value?.let { d ->
        DemandePrixDialog(
            d,
            onModifiee = { rechargement++ },
            onCommandeCreee = { id ->
                fiche.value = null
                ouvrirCommande(id)
            },
            onOuvrirCommande = ouvrirCommande,
            onDismiss = { fiche.value = null },
        )
    }

    // The order's saves replace it in the shared list, or put it first when the list lacks it.
    commandeOuverte?.let { c ->
        CommandeFournisseurDialog(
            commande = c,
            toutesCommandes = commandes,
            onSave = { maj ->
                onCommandesChange(
                    if (commandes.any { it.id == maj.id }) commandes.map { if (it.id == maj.id) maj else it }
                    else listOf(maj) + commandes
                )
                commandeOuverte = maj
            },
            onDismiss = { commandeOuverte = null },
        )
    }
}

/** Ligne du tableau large : un clic sélectionne, un double-clic ouvre. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LigneDemandeLarge(d: DemandePrix, selectionnee: Boolean, onSelect: () -> Unit, onOpen: () -> Unit) {
    val (couleur, fond) = couleursStatutDemande(d.statut)
    Row(
        Modifier.fillMaxWidth().background(if (selectionnee) primarySoft else surfaceCard)
            .combinedClickable(onClick = onSelect, onDoubleClick = onOpen)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CellText(d.id?.toString().orEmpty(), Modifier.weight(0.6f), primary, FontWeight.Bold)
        CellText(d.objet, Modifier.weight(2.6f), ink)
        CellText(d.affaire, Modifier.weight(1.4f), textSecondary)
        CellText(d.date, Modifier.weight(0.9f), textSecondary)
        CellText("${d.nbEnvois} / ${d.nbFournisseurs}", Modifier.weight(0.9f), textDark)
        CellText(d.redacteur, Modifier.weight(1.3f), textSecondary)
        Box(Modifier.width(150.dp)) { Pill(d.statut.label, couleur, fond, bold = true) }
    }
}

/** Ligne du tableau étroit : numéro, objet et statut, puis date et rédacteur ; un clic ouvre. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun LigneDemandeCompacte(d: DemandePrix, selectionnee: Boolean, onOpen: () -> Unit) {
    val (couleur, fond) = couleursStatutDemande(d.statut)
    Column(
        Modifier.fillMaxWidth().background(if (selectionnee) primarySoft else surfaceCard)
            .combinedClickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CellText("N° ${d.id ?: ""}", Modifier.padding(end = 10.dp), primary, FontWeight.Bold)
            CellText(d.objet, Modifier.weight(1f), ink)
            Pill(d.statut.label, couleur, fond, compact = true)
        }
        Text("${d.date} · ${d.redacteur}", color = textSecondary, fontSize = 12.sp)
    }
}
