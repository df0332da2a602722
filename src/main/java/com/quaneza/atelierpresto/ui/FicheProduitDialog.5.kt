/*
 * Shows a product sheet with its information and its order history. The layout switches on the
 * available width: side by side when wide, stacked when narrow. Both layouts share the same row
 * selection, and the same handler that reloads the orders before picking the one to open. Opening
 * runs in a coroutine tied to this composable, and it updates the progress, error and opened-order
 * states.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.FicheProduit
import kotlinx.coroutines.launch

/**
 * Fiche produit : informations et historique, côte à côte sur écran large,
 * l'un sous l'autre sinon.
 */
@Composable
fun FicheProduitDialog(
    f: FicheProduit,
    commandes: List<Commande>,
    onCommandesChange: suspend () -> Unit
) {
    var selection by remember { mutableStateOf<Int?>(null) }
    var ouvertureEnCours by remember { mutableStateOf(false) }
    var erreurOuverture by remember { mutableStateOf<String?>(null) }
    var ficheCommande by remember { mutableStateOf<Commande?>(null) }
    // Reading through this state gives the list from the latest recomposition, so the lookup after
    // the reload sees the refreshed orders rather than the list captured when the coroutine
    // started.
    val commandesActuelles by rememberUpdatedState(commandes)
    val scope = rememberCoroutineScope()

    // Recharge les commandes puis ouvre la fiche de celle demandée.
    fun ouvrirCommande(id: Long) {
        // The coroutine belongs to the composition scope, so it is cancelled if the dialog leaves
        // the screen.
        scope.launch {
            ouvertureEnCours = true
            erreurOuverture = null
            try {
                onCommandesChange()
                // Waiting for the next frame lets the reloaded list recompose into
                // commandesActuelles before the lookup.
                withFrameNanos { }
                // If no reloaded order has this id, ficheCommande becomes null.
                ficheCommande = commandesActuelles.firstOrNull { it.id == id }
            } catch (e: Exception) {
                // A thrown exception leaves ficheCommande unchanged, and the error text may be
                // null if the exception carries no message.
                erreurOuverture = e.message
            } finally {
                // This runs on success and on failure alike, so the in-progress flag never stays
                // stuck on.
                ouvertureEnCours = false
            }
        }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // For example, a width of 800 dp gives the row layout, while 760 dp or less stacks the
        // sections.
        if (maxWidth > 760.dp) {
            // Paysage : la colonne de gauche défile indépendamment, le tableau garde sa place.
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start
                ) { Informations(f) }
                // The weights split the width after the 16 dp gap. For example, 1000 dp leaves 984
                // dp, giving about 469 dp for the information and 515 dp for the history.
                Historique(f, Modifier.weight(1.1f).fillMaxHeight(), selection, { selection = it }, ::ouvrirCommande)
            }
        } else {
            // Portrait : informations bornées en hauteur et défilantes, puis l'historique.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The height cap keeps long information from pushing the history off screen.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 320.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start
                ) { Informations(f) }
                // Weight 1 gives the history all the height left below the capped information
                // block.
                Historique(f, Modifier.fillMaxWidth().weight(1f), selection, { selection = it }, ::ouvrirCommande)
            }
        }
    }
}
