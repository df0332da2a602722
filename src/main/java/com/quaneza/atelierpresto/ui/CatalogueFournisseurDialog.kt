/*
 * Shows a supplier's catalogue as a searchable table in a dialog and passes the articles the user
 * picks to a callback. The list is narrowed in three remembered stages, search, then family, then
 * sub-family, and each stage is recomputed only when its own inputs change. The per-family counts
 * come from the search result, so the dropdowns show what each choice would leave on screen.
 * Search text, filters, selection and add counts are local state that lasts only while the dialog
 * stays composed. The card shows, in order of priority, an error, loading, an empty catalogue, no
 * match, or at most MAX_AFFICHES rows.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.ProduitFournisseur

/**
 * Catalogue d'un fournisseur : liste filtrable de ses articles. Un double-clic sur une
 * ligne (ou le bouton « Ajouter ») transmet l'article à [onAjouter].
 */
@Composable
fun CatalogueFournisseurDialog(
    fournisseur: String,
    catalogue: List<ProduitFournisseur>?,
    erreur: String?,
    symbole: String,
    onReessayer: () -> Unit,
    /** Ajoute un article. Null : catalogue en simple consultation. */
    onAjouter: ((ProduitFournisseur) -> Unit)?,
    onDismiss: () -> Unit,
    titre: String = "Catalogue fournisseur",
    /** Affiche la colonne Fournisseur et la mentionne dans l'aide de recherche. */
    avecFournisseur: Boolean = false,
) {
    var recherche by remember { mutableStateOf("") }
    // Filtres de famille et de sous-famille, appliqués après la recherche.
    var famille by remember { mutableStateOf("") }
    // An empty string means no sub-family filter. Changing the family always resets it to empty,
    // so a sub-family from another family never stays applied.
    var sousFamille by remember { mutableStateOf("") }
    // Nombre d'ajouts par référence, pour marquer les lignes déjà ajoutées.
    var ajouts by remember { mutableStateOf(emptyMap<String, Int>()) }
    // Ligne sélectionnée : le clic la surligne, le double-clic l'ajoute.
    var selection by remember { mutableStateOf<ProduitFournisseur?>(null) }
    // Focus sur la recherche à l'ouverture.
    val focusRecherche = remember { FocusRequester() }
    // requestFocus throws if the requester is not yet attached to a focusable node. runCatching
    // keeps that from crashing the dialog. Keyed on Unit, it runs once when the dialog enters
    // composition.
    LaunchedEffect(Unit) { runCatching { focusRecherche.requestFocus() } }
    // A null catalogue, while it is still loading, is treated as an empty list. The matching rule
    // itself is ProduitFournisseur.correspond.
    val selonRecherche = remember(catalogue, recherche) {
        (catalogue ?: emptyList()).filter { it.correspond(recherche) }
    }
    // Familles du catalogue, triées sans tenir compte des accents.
    val familles = remember(catalogue) {
        (catalogue ?: emptyList()).map { it.famille }.filter { it.isNotBlank() }
            .distinct().sortedWith(compareBy { ProduitFournisseur.sansAccents(it) })
    }
    // A blank family leaves the search result as it is. Otherwise only exact, case-sensitive
    // matches on famille are kept.
    val selonFamille = remember(selonRecherche, famille) {
        if (famille.isBlank()) selonRecherche else selonRecherche.filter { it.famille == famille }
    }
    // Sub-families are taken from the whole catalogue for the chosen family, not from the search
    // result. An option can therefore show a count of 0 when the search hides all its articles.
    // "Aucune" is dropped whatever its case.
    val sousFamilles = remember(catalogue, famille) {
        if (famille.isBlank()) emptyList() else
            (catalogue ?: emptyList())
                .filter { it.famille == famille }
                .map { it.sousFamille }.filter { it.isNotBlank() && !it.equals("Aucune", true) }
                .distinct().sortedWith(compareBy { ProduitFournisseur.sansAccents(it) })
    }
    // trouves is the final list that drives both the table and the no-match message.
    val trouves = remember(selonFamille, sousFamille) {
        if (sousFamille.isBlank()) selonFamille else selonFamille.filter { it.sousFamille == sousFamille }
    }
    // Combien d'articles derrière chaque famille, pour savoir avant de cliquer où l'on va atterrir.
    val nbParFamille = remember(selonRecherche) { selonRecherche.groupingBy { it.famille }.eachCount() }
    // Counted after the family filter, so a sub-family label reflects both the search and the
    // family. For example, 12 matches in a family with 5 under sub-family A and 7 under B give the
    // labels "A · 5" and "B · 7".
    val nbParSousFamille = remember(selonFamille) { selonFamille.groupingBy { it.sousFamille }.eachCount() }
    val defilement = rememberScrollState()
    // Revient en haut de la liste à chaque changement de filtre.
    LaunchedEffect(recherche, famille, sousFamille) { defilement.scrollTo(0) }
    // For example, a blank supplier name and 12 loaded articles give "Fournisseur · 12 articles".
    // A null catalogue gives "Fournisseur · Chargement…".
    val subtitle = listOf(
        fournisseur.ifBlank { "Fournisseur" },
        catalogue?.let { "${it.size} article${if (it.size > 1) "s" else ""}" } ?: "Chargement…",
    ).joinToString(" · ")

    DialogShell(
        title = titre,
        subtitle = subtitle,
        icon = AppIcons.`package`,
        onDismiss = onDismiss,
        maxWidth = 1100.dp,
        fillHeight = true,
        footer = {
            val total = ajouts.values.sum()
            if (total > 0) {
                // The total sums every per-reference count. Two articles added once and one added
                // three times give "5 lignes ajoutées".
                Text("$total ligne${if (total > 1) "s" else ""} ajoutée${if (total > 1) "s" else ""}",
                    color = statusConformeText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            } else if (onAjouter != null) {
                // The hint appears only when adding is enabled and nothing has been added yet. In
                // consult-only mode the footer holds just the Terminer button.
                Text("Double-cliquez sur un article pour l'ajouter", color = textSecondary, fontSize = 13.sp)
            }
            Spacer(Modifier.weight(1f))
            GradientButton("Terminer", onDismiss, icon = AppIcons.check)
        },
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
            // Only the placeholder changes with avecFournisseur. Which fields the search actually
            // matches is decided by correspond.
            FormField(
                "Rechercher", recherche, { recherche = it }, Modifier.weight(1.6f).focusRequester(focusRecherche),
                placeholder =
                    if (avecFournisseur) "Référence, désignation, famille ou fournisseur"
                    else "Référence, désignation ou famille")
            // The "" option stands for all families. Its count is the size of the search result,
            // and each family's count comes from nbParFamille, defaulting to 0. Picking the family
            // already selected keeps the current sub-family.
            SelectFormField(
                label = "Famille",
                value = famille.ifBlank { "Toutes les familles" },
                options = listOf("") + familles,
                optionLabel = { f ->
                    if (f.isBlank()) "Toutes les familles · ${selonRecherche.size}"
                    else "$f · ${nbParFamille[f] ?: 0}"
                },
                selected = famille,
                onSelect = { f -> if (f != famille) { famille = f; sousFamille = "" } },
                modifier = Modifier.weight(1f),
            )
            // Stays disabled until a family is chosen, because sousFamilles is empty without one.
            SelectFormField(
                label = "Sous-famille",
                value = sousFamille.ifBlank { "Toutes les sous-familles" },
                options = listOf("") + sousFamilles,
                optionLabel = { f ->
                    if (f.isBlank()) "Toutes les sous-familles · ${selonFamille.size}"
                    else "$f · ${nbParSousFamille[f] ?: 0}"
                },
                selected = sousFamille,
                onSelect = { sousFamille = it },
                modifier = Modifier.weight(1f),
                disabled = famille.isBlank(),
                disabledHint = if (famille.isBlank()) "Choisissez d'abord une famille" else null,
            )
            // Checking search and family is enough: a sub-family is cleared whenever the family
            // changes, so it is never left set on its own.
            if (recherche.isNotBlank() || famille.isNotBlank()) {
                SoftButton("Effacer", {
                    recherche = ""; famille = ""; sousFamille = ""
                }, icon = AppIcons.close, color = textSecondary, background = surfaceSoft, height = 44.dp)
            }
        }
        Spacer(Modifier.height(12.dp))

        PrestoCard(
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            // The order matters. An error wins even over a catalogue that is already loaded, null
            // means loading, and an empty catalogue is told apart from an empty filter result.
            when {
                erreur != null -> Column(
                    Modifier.fillMaxWidth().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("Chargement du catalogue impossible", color = danger, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text(erreur, color = textSecondary, fontSize = 13.sp)
                    Spacer(Modifier.height(12.dp))
                    SoftButton("Réessayer", onReessayer, icon = AppIcons.reset)
                }

                catalogue == null -> Message("Chargement du catalogue…")
                catalogue.isEmpty() -> Message("Aucun article au catalogue de ce fournisseur.")
                // With a blank search, trouves can only be empty because of the family or
                // sub-family filter, hence the family wording.
                trouves.isEmpty() -> Message(
                    if (recherche.isBlank()) "Aucun article dans cette famille."
                    else "Aucun article ne correspond à « ${recherche.trim()} »."
                )

                else -> {
                    // The header weights (1.3, 3.5, 1.6, 1.3, 1) and the 130 dp spacer must match
                    // the row cells below, or the columns drift apart.
                    TableHeaderRow {
                        TableHeaderCell("Référence", Modifier.weight(1.3f))
                        TableHeaderCell("Désignation", Modifier.weight(3.5f))
                        TableHeaderCell("Famille", Modifier.weight(1.6f))
                        if (avecFournisseur) TableHeaderCell("Fournisseur", Modifier.weight(1.3f))
                        Text("PRIX ACHAT", Modifier.weight(1f), color = textMuted, fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold, textAlign = TextAlign.End, maxLines = 1)
                        // Place de la colonne d'ajout.
                        if (onAjouter != null) Spacer(Modifier.width(130.dp))
                    }
                    // The Box lets the scrollbar sit over the right edge of the scrolling column,
                    // sharing its scroll state.
                    Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                        Column(
                            Modifier.fillMaxSize().verticalScroll(defilement),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // The Column is not lazy, so every displayed row is composed. The
                            // index alternates the background stripes.
                            trouves.take(MAX_AFFICHES).forEachIndexed { index, p ->
                                val n = ajouts[p.ref] ?: 0
                                // Ajoute l'article et compte l'ajout pour sa ligne.
                                val ajouter = {
                                    if (onAjouter != null) {
                                        onAjouter(p)
                                        // The count is re-read from ajouts when the lambda runs,
                                        // not taken from n. n is fixed at composition, so two adds
                                        // before a recomposition would otherwise both write n + 1.
                                        // Articles that share a ref share one count.
                                        ajouts = ajouts + (p.ref to ((ajouts[p.ref] ?: 0) + 1))
                                    }
                                }
                                // The background priority is selection, then already added, then
                                // striping. selection uses identity (===), so a new catalogue list
                                // drops the highlight even when its articles are equal. With
                                // onAjouter null, clicks are disabled, so rows cannot be selected
                                // either.
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .background(
                                            when {
                                                selection === p -> primarySoft
                                                n > 0 -> mintSoft
                                                index % 2 == 1 -> tableRowAlternate
                                                else -> surfaceCard
                                            }
                                        )
                                        .combinedClickable(
                                            enabled = onAjouter != null,
                                            onDoubleClick = { selection = p; ajouter() },
                                            onClick = { selection = p },
                                        )
                                        .padding(horizontal = 20.dp, vertical = 8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    CellText(p.ref, Modifier.weight(1.3f), weight = FontWeight.SemiBold)
                                    // Marge pour ne pas coller à la colonne Famille.
                                    Text(p.designation, Modifier.weight(3.5f).padding(end = 8.dp), color = textDark,
                                        fontSize = 13.sp, maxLines = 2,
                                        overflow = TextOverflow.Ellipsis)
                                    // The Famille column shows classement, while filtering and
                                    // counts use famille and sousFamille.
                                    CellText(p.classement, Modifier.weight(1.6f), color = textSecondary)
                                    if (avecFournisseur) CellText(
                                        p.fournisseur.ifBlank { "—" }, Modifier.weight(1.3f),
                                        color = textSecondary)
                                    // A purchase price of zero or below shows a muted dash instead
                                    // of an amount.
                                    Text(if (p.prixAchat > 0) formatMontant(p.prixAchat, symbole) else "—",
                                        color = if (p.prixAchat > 0) textDark else textMuted,
                                        fontSize = 13.sp, maxLines = 1,
                                        modifier = Modifier.weight(1f), textAlign = TextAlign.End)
                                    if (onAjouter != null) {
                                        Box(
                                            Modifier.width(130.dp),
                                            contentAlignment = Alignment.CenterEnd,
                                        ) {
                                            // After the first add, the button is replaced by a
                                            // check mark. Further adds of that row are possible
                                            // only by double-click, which raises the label to
                                            // "Ajouté ×2", "Ajouté ×3" and so on.
                                            if (n > 0) {
                                                Row(verticalAlignment = Alignment.CenterVertically) {
                                                    Icon(AppIcons.check, null, Modifier.size(16.dp),
                                                        tint = statusConformeText)
                                                    Spacer(Modifier.width(4.dp))
                                                    Text(if (n > 1) "Ajouté ×$n" else "Ajouté",
                                                        color = statusConformeText, fontSize = 12.sp,
                                                        fontWeight = FontWeight.Bold)
                                                }
                                            } else {
                                                SoftButton("Ajouter", ajouter, icon = AppIcons.plus, height = 32.dp)
                                            }
                                        }
                                    }
                                }
                                HorizontalDivider(color = line)
                            }
                            // For example, 245 matches show 200 rows followed by "45 autres
                            // articles : affinez la recherche."
                            if (trouves.size > MAX_AFFICHES) {
                                Message("${trouves.size - MAX_AFFICHES} autres articles : affinez la recherche.")
                            }
                        }
                        // Driven by the same defilement state, so it also jumps back to the top
                        // when a filter changes.
                        BarreDefilement(defilement, Modifier.align(Alignment.CenterEnd))
                    }
                }
            }
        }
    }
}

// Nombre maximal de lignes affichées ; au-delà, on demande d'affiner la recherche.
private const val MAX_AFFICHES = 200

/**
 * The centred, muted, padded text used for loading, empty, no-match and overflow notices.
 */
@Composable
private fun Message(texte: String) {
    Text(
        texte,
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        color = textMuted,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
    )
}
