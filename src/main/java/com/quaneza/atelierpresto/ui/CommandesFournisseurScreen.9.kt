/*
 * Builds the body of a card that lists supplier orders: a title row with a coloured dot, the title
 * and a count pill, optional filters, a column header, then either an empty-state message or a
 * lazy list of order rows. sectionCommandesContenu passes the same afficherStatut flag to the
 * header (EnteteCommandes) and to the rows, so they gain or lose the status column together. Row
 * taps are reported upward with the order.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.CommandeFournisseur

/* ── Composants réutilisables ───────────────────────────────────── */

private fun androidx.compose.foundation.lazy.LazyListScope.sectionCommandesLignes(
    commandes: List<CommandeFournisseur>, afficherStatut: Boolean,
    selectionId: String?, onSelect: (CommandeFournisseur) -> Unit, onOpen: (CommandeFournisseur) -> Unit
) {
    // Keying items by order id lets Compose track each row across list changes. Lazy lists reject
    // duplicate keys, so ids must be unique within the list.
    items(commandes, key = { it.id }) { c ->
        LigneCommande(c, afficherStatut, c.id == selectionId, { onSelect(c) }, { onOpen(c) })
    }
}

/** Contenu d'une carte de section : titre, compteur, filtres éventuels, en-tête et liste des commandes. */
@Composable
internal fun ColumnScope.sectionCommandesContenu(
    commandes: List<CommandeFournisseur>, hauteurMax: Dp?, afficherStatut: Boolean,
    selectionId: String?, onSelect: (CommandeFournisseur) -> Unit, onOpen: (CommandeFournisseur) -> Unit,
    filtres: @Composable (() -> Unit)?,
    couleur: Color, titre: String, fond: Color
) {
    Column(Modifier.padding(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).background(couleur, CircleShape))
            Spacer(Modifier.width(10.dp))
            Text(titre, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The pill shows the number of orders passed in, so it matches the rows listed below.
            Pill(commandes.size.toString(), couleur, fond)
        }
        // The spacer and filters appear only when a filter composable is supplied; otherwise the
        // title row sits directly above the header.
        if (filtres != null) { Spacer(Modifier.height(12.dp)); filtres() }
    }
    TableHeaderRow { EnteteCommandes(afficherStatut) }
    // The column header is still drawn when the list is empty, and only the rows are replaced by
    // the message.
    if (commandes.isEmpty()) {
        Text("Aucune commande", color = textMuted, fontSize = 13.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(vertical = 22.dp))
    } else {
        // A non-null hauteurMax caps the list height. When it is null, the height is left to the
        // parent's constraints.
        LazyColumn(Modifier.fillMaxWidth().then(if (hauteurMax != null) Modifier.heightIn(max = hauteurMax) else Modifier)) {
            lignesCommandes(commandes, afficherStatut, selectionId, onSelect, onOpen)
        }
    }
}
