/*
 * Builds pieces of a Compose table of supplier orders: a header row, lazily built order rows and a
 * helper that saves an edited order and then opens it in the detail sheet. The header and the rows
 * must get the same afficherStatut flag, or their columns will not line up.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.CommandeFournisseur


// Saves the edited order, then shows it in the detail sheet.
internal fun enregistrerEtAfficher(
    enregistrer: (CommandeFournisseur) -> Unit,
    fiche: MutableState<CommandeFournisseur?>,
    commande: CommandeFournisseur,
) {
    enregistrer(commande)
    // Writing the state makes Compose recompose whatever reads fiche.
    fiche.value = commande
}

// Header of the orders table; the status column only shows when requested.
@Composable
internal fun RowScope.EnteteCommandes(afficherStatut: Boolean) {
    TableHeaderCell("N\u00b0 Cde", Modifier.weight(0.8f))
    TableHeaderCell("Fournisseur", Modifier.weight(2.6f))
    TableHeaderCell("Date", Modifier.weight(0.95f))
    // Uses Text directly so the total heading is right-aligned with end padding, and sets its
    // style here.
    Text(
        "TOTAL HT",
        modifier = Modifier.weight(1f).padding(end = 14.dp),
        color = textMuted,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.End,
    )
    TableHeaderCell("R\u00e9dacteur", Modifier.weight(1.3f))
    if (afficherStatut) {
        TableHeaderCell("Statut", Modifier.width(LARGEUR_STATUT))
    }
}

// One row per order, keyed by the order id.
internal fun LazyListScope.lignesCommandes(
    commandes: List<CommandeFournisseur>,
    afficherStatut: Boolean,
    selectionId: String?,
    onSelect: (CommandeFournisseur) -> Unit,
    onOpen: (CommandeFournisseur) -> Unit,
) {
    // Ids must be unique because LazyColumn rejects duplicate keys.
    items(commandes.size, key = { commandes[it].id }) { index ->
        CommandeFournisseurItem(commandes, afficherStatut, selectionId, onSelect, onOpen, index)
    }
}
