/*
 * Shows suppliers fetched from the API as a searchable list with a detail pane for the selected
 * one, placed side by side on wide screens and stacked otherwise. FournisseursScreen holds all
 * screen state. A load effect keyed on a reload counter fetches the list, and a realtime
 * subscription bumps that counter on every supplier event so the list is fetched again. Search
 * filtering runs locally on each recomposition through Fournisseur.correspond. FournisseurRow
 * draws one entry with an initial-letter avatar, a summary line and an article count.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.Fournisseur

@Composable
fun FournisseursScreen(
    api: ApiClient,
    realtime: RealtimeClient,
    onAuthLost: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Stays null until the first successful load, so null means still loading while an empty list
    // means the server returned nothing.
    var fournisseurs by remember { mutableStateOf<List<Fournisseur>?>(null) }
    var erreur by remember { mutableStateOf<String?>(null) }
    var recherche by remember { mutableStateOf("") }
    // Used only as an effect key: incrementing it from the retry button or a realtime event
    // restarts the LaunchedEffect below and refetches.
    var rechargement by remember { mutableStateOf(0) }
    var formulaireOuvert by remember { mutableStateOf(false) }
    var aModifier by remember { mutableStateOf<Fournisseur?>(null) }
    var selection by remember { mutableStateOf<Fournisseur?>(null) }

    // Runs on first composition and again whenever api or rechargement changes, cancelling any
    // load still in flight. On ApiError the previous list is kept and only erreur is set;
    // ApiUnauthorized calls onAuthLost and leaves the state untouched.
    LaunchedEffect(api, rechargement) {
        try {
            fournisseurs = api.fournisseurs()
            // Clears an error left by an earlier failed attempt once a load succeeds.
            erreur = null
        } catch (e: ApiUnauthorized) {
            onAuthLost()
        } catch (e: ApiError) {
            erreur = e.message
        }
    }
    // The value returned by subscribe is handed to onDispose, so the listener is removed when the
    // screen leaves composition or realtime changes.
    DisposableEffect(realtime) {
        val unsub = realtime.subscribe { evt ->
            if (evt.type == EvenementTempsReel.Fournisseurs) rechargement++
        }
        onDispose(unsub)
    }

    // A blank query shows every supplier. While loading, fournisseurs is null and both branches
    // yield an empty list.
    val trouves = if (recherche.isBlank()) fournisseurs.orEmpty() else fournisseurs.orEmpty().filter { it.correspond(recherche) }
    val wide = isWideLayout()

    // List pane: search field, then the error, loading, empty or list state.
    val liste: @Composable (Modifier) -> Unit = { m ->
        PrestoCard(m) {
            Box(Modifier.padding(16.dp)) {
                SearchField(
                    value = recherche,
                    onValueChange = { recherche = it },
                    placeholder = "Nom, adresse, code postal, ville, pays…",
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            HorizontalDivider(color = line)
            when {
                // The error state appears only when no list has ever loaded. If a reload fails
                // after a success, the stale list stays on screen and erreur is not shown.
                fournisseurs == null && erreur != null -> ErrorState(
                    title = "Chargement impossible",
                    message = erreur ?: "",
                    onRetry = { rechargement++ },
                )
                fournisseurs == null -> LoadingState("Chargement des fournisseurs…")
                // The message depends on whether a search is active. The reset action, which
                // clears the query, is offered only when there is one.
                trouves.isEmpty() -> EmptyState(
                    title = "Aucun fournisseur",
                    message = when {
                        recherche.isBlank() -> "Le serveur n'a renvoyé aucun fournisseur."
                        else -> "Aucun fournisseur ne correspond à « ${recherche.trim()} »."
                    },
                    onReset = if (recherche.isBlank()) null else { { recherche = "" } },
                )
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().then(if (wide) Modifier.weight(1f) else Modifier.heightIn(max = 420.dp)),
                    ) {
                        // Keying by id keeps row identity stable across reloads and filtering.
                        items(trouves, key = { it.id }) { f ->
                            FournisseurRow(
                                fournisseur = f,
                                selected = selection?.id == f.id,
                                onClick = { selection = f },
                            )
                            HorizontalDivider(color = line, thickness = 0.5.dp)
                        }
                    }
                }
            }
        }
    }

    // Detail pane: editing the selected supplier opens the form.
    val detail: @Composable (Modifier) -> Unit = { m ->
        selection?.let { f ->
            FournisseurDetail(
                fournisseur = f,
                onEdit = {
                    aModifier = f
                    formulaireOuvert = true
                },
                modifier = m,
            )
        }
    }

    // Both panes get equal weight in the row. The detail pane draws nothing while no supplier is
    // selected.
    if (wide) {
        Row(modifier) {
            liste(Modifier.weight(1f))
            detail(Modifier.weight(1f))
        }
    } else {
        Column(modifier) {
            liste(Modifier.fillMaxWidth())
            detail(Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun FournisseurRow(
fournisseur: Fournisseur,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // listOfNotNull drops missing fields. For example, ligne "12 rue X" with a blank locality
    // gives just "12 rue X", and if both are missing the line is empty.
    val details = listOfNotNull(fournisseur.ligne, fournisseur.localite.ifBlank { null }).joinToString(" — ")

    val fond = when {
        // The faint tint is composited over the surface colour, so the row background stays
        // opaque.
        selected -> crimson.copy(alpha = 0.08f).compositeOver(MaterialTheme.colorScheme.surface)
        else -> MaterialTheme.colorScheme.surface
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(fond)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(34.dp).clip(RoundedCornerShape(8.dp)).background(crimson.copy(alpha = 0.1f)), contentAlignment = Alignment.Center) {
            // take(1) on an empty raisonSociale yields an empty avatar rather than throwing.
            Text(fournisseur.raisonSociale.take(1).uppercase(), fontWeight = FontWeight.Bold, fontSize = 13.sp, color = crimson)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(fournisseur.raisonSociale, fontWeight = FontWeight.Medium, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, color = ink)
            Text(
                details,
                fontSize = 12.sp, color = ink3, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(8.dp))
        // The singular form is used only for exactly 1, so 0 becomes "0 articles".
        val compte = if (fournisseur.nombreArticles == 1) "1 article" else "${fournisseur.nombreArticles} articles"
        Badge(compte, PrestoColor.TableCell, ink3)
        Spacer(Modifier.width(4.dp))
        // The expand chevron is rotated by -90 degrees so it points right, marking the row as
        // opening a detail.
        Icon(Icons.Outlined.ExpandMore, null, modifier = Modifier.rotate(-90f), tint = ink3)
    }
}
