/*
 * Draws one supplier order as a full-width, clickable card row in three parts: a flexible text
 * column for number, date and author, then the pre-tax amount, then a fixed-width status column.
 * Number, amount and status colours come from shared formatting helpers, so this row only arranges
 * them.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.StatutCommandeFournisseur

// One supplier order row: its number, date, author, total and status pill.
@Composable
internal fun LigneCommandeFournisseur(c: CommandeFournisseur, onClick: () -> Unit) {
    // Padding comes after clickable, so the tap area also covers the padded margins of the card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(surfaceCard)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives this column only the width left after the amount and the 130 dp status
        // box are measured, so long text here cannot push them out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(formatNumeroCommande(c.numero), color = primary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(8.dp))
                Text(c.date, color = textSecondary, fontSize = 12.sp)
            }
            // Le créateur de la commande, affiché discrètement sous le numéro/date.
            if (c.redacteur.isNotBlank()) {
                // One line with an ellipsis keeps every row the same height, even for a long
                // author name.
                Text(
                    c.redacteur, color = textMuted, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Montant HT dans la devise de la commande ; grisé si la commande est annulée.
        Text(
            formatMontant(c.totalHt, c.devise.symbole),
            color = if (c.statut == StatutCommandeFournisseur.ANNULEE) textMuted else textDark,
            fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, modifier = Modifier.padding(horizontal = 12.dp),
        )
        // Colonne du statut, de largeur fixe.
        Box(Modifier.width(130.dp), contentAlignment = Alignment.TopStart) {
            // The pill is handed the box's full width, so status pills line up in the same column
            // on every row whatever the label length.
            Pill(c.statut.label, statutCouleur(c.statut), statutFond(c.statut), Modifier.fillMaxWidth(), bold = true)
        }
    }
}
