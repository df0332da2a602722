/*
 * Loads the global supplier catalogue each time a reload counter changes, then filters it by a
 * free-text search and by a family chip. The result is shown as a table whose extra columns depend
 * on the available width. Data flows one way: the loaded list feeds the search filter, and that
 * result feeds both the chip counts and the final family filter, each step memoised with remember
 * keyed on its inputs. A single click selects a row and a double click opens FicheProduitDialog,
 * which reads and updates the supplier orders through the caller's commandes and
 * onCommandesChange. LigneProduit draws one row and must keep the same column weights as the
 * header.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.ProduitFournisseur

import java.util.concurrent.CancellationException

/**
 * Vue globale du catalogue fournisseur. Le double clic sur une ligne
 * ouvre la fiche de l'article, qui reçoit les commandes fournisseur.
 */
@Composable
fun ProduitsScreen(
    commandes: List<CommandeFournisseur>,
    onCommandesChange: (List<CommandeFournisseur>) -> Unit
) {
    // produits stays null until the first successful load, and a later failed reload keeps the old
    // list, so null versus non-null separates "never loaded" from "refresh failed".
    var produits by remember { mutableStateOf<List<ProduitFournisseur>?>(null) }
    var erreur by remember { mutableStateOf<String?>(null) }
    // Serves only as the LaunchedEffect key; incrementing it restarts the load, and its value
    // means nothing else.
    var rechargement by remember { mutableStateOf(0) }
    var recherche by remember { mutableStateOf("") }
    /** Filtre de famille (puce active), null = toutes. */
    var famille by remember { mutableStateOf<String?>(null) }
    /** Ligne sélectionnée (clic simple). */
    val selection = remember { mutableStateOf<Long?>(null) }
    /** Fiche d'article affichée (double-clic). */
    val ficheState = remember { mutableStateOf<ProduitFournisseur?>(null) }
    var fiche by ficheState

    // Runs on first composition and again whenever rechargement changes; a new key cancels any
    // load still running.
    LaunchedEffect(rechargement) {
        try {
            produits = CcpuApi.listeGlobaleProduits()
            // Cleared only after a successful fetch, so a stale error message goes away on the
            // next good load.
            erreur = null
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine ends normally when the key changes or the
            // screen leaves composition, instead of being shown as an error.
            throw e
        } catch (e: Throwable) {
            // Falls back to the exception's class name and then to a fixed text, so erreur is
            // never null after a failure.
            erreur = e.message ?: e::class.simpleName ?: "Erreur inconnue"
        }
    }

    /** Liste source après recherche, avant filtre famille (alimente les puces). */
    val trouvesSansFamille = remember(produits, recherche) {
        (produits ?: emptyList()).filter { it.correspond(recherche) }
    }
    // Counts articles per family among the search results and drops blank family names; for
    // example, three hits in family A plus one with a blank family give [(A, 3)]. Pairs keep the
    // order in which each family first appears.
    val familles = remember(trouvesSansFamille) {
        trouvesSansFamille
            .groupingBy { it.famille }
            .eachCount()
            .filterKeys { it.isNotBlank() }
            .toList()
    }
    // The family filter is applied after the search, so chip counts reflect the search but not the
    // chosen family.
    val trouves = remember(trouvesSansFamille, famille) {
        if (famille == null) trouvesSansFamille else trouvesSansFamille.filter { it.famille == famille }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Both thresholds compare widths in dp, so they behave the same at any screen density.
        val hPad = if (maxWidth > 820.dp) 32.dp else 16.dp
        // Jusqu'à 900 dp, les colonnes fournisseur/famille s'effacent.
        val large = maxWidth > 900.dp

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = hPad, top = 24.dp, end = hPad, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            ScreenHeader(
                title = "Produits",
                subtitle = when {
                    // Order matters here: an error while data is already loaded is a failed
                    // refresh, shown only in this subtitle while the previous table stays visible.
                    erreur != null && produits != null -> "Actualisation impossible : $erreur"
                    produits == null -> "Chargement du catalogue…"
                    else -> {
                        // Counts articles and distinct supplier names over the whole catalogue,
                        // not the filtered rows; for example, 12 articles from 3 suppliers read
                        // "12 articles · 3 fournisseurs".
                        val p = produits ?: emptyList()
                        "${p.size} article${if (p.size > 1) "s" else ""} · ${p.map { it.fournisseur }.distinct().size} fournisseurs · catalogue.example"
                    }
                },
                icon = AppIcons.Layers
            ) {
                SoftButton(
                    label = "Actualiser",
                    icon = AppIcons.Reset,
                    height = 44.dp,
                    onClick = { rechargement++ }
                )
            }

            PrestoCard(Modifier.fillMaxWidth().weight(1f)) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    SearchField(
                        value = recherche,
                        onValueChange = { recherche = it },
                        placeholder = "Référence, désignation, famille, fournisseur…",
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Chips appear only when there is a real choice, or while a family is still
                    // selected, so it can be cleared even after the search narrows results to one
                    // family or none.
                    if (familles.size > 1 || famille != null) {
                        Row(
                            Modifier.horizontalScroll(rememberScrollState()),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            FilterPill(
                                label = "Toutes · ${trouvesSansFamille.size}",
                                selected = famille == null,
                                onClick = { famille = null },
                                ink,
                                false
                            )
                            // Clicking the active chip again clears the filter, so each chip acts
                            // as a toggle.
                            familles.forEach { (f, n) ->
                                FilterPill(
                                    label = "$f · $n",
                                    selected = famille == f,
                                    onClick = { famille = if (famille == f) null else f }
                                )
                            }
                        }
                    }
                }
                HorizontalDivider(color = line)

                // The full error state appears only when nothing was ever loaded; with data on
                // hand, the error stays in the header subtitle.
                if (erreur != null && produits == null) {
                    ErrorState(
                        title = "Chargement impossible",
                        message = erreur ?: "",
                        onRetry = { rechargement++ }
                    )
                } else if (produits == null) {
                    LoadingState("Chargement du catalogue…")
                } else if (trouves.isEmpty()) {
                    // Separates an empty catalogue from a search with no hits; only the second
                    // case offers an action, which resets both the search text and the family.
                    val vide = recherche.isBlank() && famille == null
                    EmptyState(
                        title = "Aucun article",
                        message = if (vide) "Le catalogue est vide." else "Aucun article ne correspond à la recherche.",
                        onAction = if (vide) null else { { recherche = ""; famille = null } }
                    )
                } else {
                    // The weights 1.3, 3.4, 1.7, 1.7 and 1.1 must match the cells in LigneProduit,
                    // or the columns misalign.
                    TableHeaderRow {
                        TableHeaderCell("Référence", Modifier.weight(1.3f))
                        TableHeaderCell("Désignation", Modifier.weight(3.4f))
                        if (large) TableHeaderCell("Fournisseur", Modifier.weight(1.7f))
                        if (large) TableHeaderCell("Famille", Modifier.weight(1.7f))
                        Text(
                            "PRIX ACHAT HT",
                            modifier = Modifier.weight(1.1f),
                            color = textMuted,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.End,
                            maxLines = 1
                        )
                    }
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().weight(1f)
                    ) {
                        // The index drives the striping, so stripes follow position in the
                        // filtered list rather than the article; rows are selected by idProduit.
                        items(trouves.size) { i ->
                            ProduitsScreenItemContent(i, trouves, large, selection, ficheState)
                        }
                    }
                }
            }
        }
    }

    // The dialog is composed outside the layout box whenever fiche is set, and dismissing it sets
    // fiche back to null.
    fiche?.let { p ->
        FicheProduitDialog(
            produit = p,
            commandes = commandes,
            onCommandesChange = onCommandesChange,
            onDismiss = { fiche = null }
        )
    }
}

@Composable
internal fun LigneProduit(
    p: ProduitFournisseur,
    alterne: Boolean,
    large: Boolean,
    selectionne: Boolean,
    onClick: () -> Unit,
    onDoubleClick: () -> Unit
) {
    // Selection takes priority over striping, so a selected odd row shows the selection colour.
    val fond = when {
        selectionne -> primarySoft
        alterne -> tableRowAlternate
        else -> surfaceCard
    }
    // Padding comes after combinedClickable, so the whole row, padding included, is the click and
    // double-click target.
    Row(
        Modifier
            .fillMaxWidth()
            .background(fond)
            .combinedClickable(
                onClick = onClick,
                onDoubleClick = onDoubleClick
            )
            .padding(horizontal = 20.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CellText(
            p.ref,
            modifier = Modifier.weight(1.3f).padding(end = 8.dp),
            color = primary,
            weight = FontWeight.SemiBold
        )
        Column(Modifier.weight(3.4f).padding(end = 8.dp)) {
            Text(
                p.designation.ifBlank { "—" },
                color = textDark,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // In the narrow layout, supplier and classement are folded under the designation with
            // blanks removed; for example, a blank supplier with classement "Joints" shows only
            // "Joints".
            if (!large) {
                val sous = listOf(p.fournisseur, p.classement)
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                Text(
                    sous,
                    color = textSecondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // These two cells render only when large is true, matching the conditional header cells so
        // the column counts agree.
        if (large) CellText(p.fournisseur, Modifier.weight(1.7f).padding(end = 8.dp), ink)
        if (large) CellText(p.classement, Modifier.weight(1.7f).padding(end = 8.dp), textSecondary)
        // A zero or negative price shows as a muted dash instead of a formatted amount.
        Text(
            text = if (p.prixAchat > 0) formatMontant(p.prixAchat) else "—",
            modifier = Modifier.weight(1.1f),
            color = if (p.prixAchat > 0) textDark else textMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
            maxLines = 1
        )
    }
}
