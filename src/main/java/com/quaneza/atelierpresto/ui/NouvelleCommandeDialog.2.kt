/*
 * Turns a suspending list request into an EtatListe value and draws that value as a fixed-height,
 * rounded, bordered box. The caller runs charger and passes its result to ListeSelection as etat.
 * ListeSelection shows a loading text, an error with a retry callback, an empty-list text or a
 * selectable scrolling list.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.ElementReference
import java.util.concurrent.CancellationException

/** Charge une liste et la range dans un état prêt ou erreur. */
suspend fun charger(appel: suspend () -> List<ElementReference>): EtatListe = try {
    EtatListe.Prete(appel())
} catch (e: CancellationException) {
    // This clause has to stay above the Throwable catch. Otherwise coroutine cancellation would be
    // stored as an Erreur state instead of ending the caller.
    throw e  // L'annulation est relancée telle quelle.
} catch (e: Throwable) {
    // The message falls back from the exception message to the class's simple name, then to fixed
    // text. For example, an IOException with no message yields "IOException".
    EtatListe.Erreur(e.message ?: e::class.simpleName ?: "Erreur inconnue")
}

/** Liste sélectionnable à état (chargement / erreur / prêt). */
@Composable
fun ListeSelection(
    etat: EtatListe,
    selection: ElementReference?,
    onSelect: (ElementReference) -> Unit,
    onReessayer: () -> Unit,
    vide: String,
    hauteur: Dp,
) {
    // The fixed height keeps the box the same size in all three states.
    Box(
        Modifier
            .fillMaxWidth()
            .height(hauteur)
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, line, RoundedCornerShape(12.dp))
            .background(surfaceLight),
    ) {
        when (etat) {
            EtatListe.Chargement -> Indication("Chargement…", Modifier.align(Alignment.Center))
            is EtatListe.Erreur -> Erreur(etat.message, onReessayer, Modifier.align(Alignment.Center))
            is EtatListe.Prete -> if (etat.elements.isEmpty()) {
                // A loaded but empty list shows the caller's vide text rather than an empty
                // LazyColumn.
                Indication(vide, Modifier.align(Alignment.Center).padding(16.dp))
            } else {
                // The scroll position survives recomposition only while the non-empty branch stays
                // shown.
                val defilement = rememberLazyListState()
                LazyColumn(Modifier.fillMaxSize(), defilement, contentPadding = PaddingValues(6.dp)) {
                    // Keying by id requires unique ids, since LazyColumn rejects duplicate keys.
                    // The selected row is found by id, so a null selection highlights no row.
                    items(etat.elements.size, key = { cleElementReference(etat.elements[it]) }) { index ->
                        ListeSelectionItem(etat.elements, index, selection, onSelect)
                    }
                }
            }
        }
    }
}
