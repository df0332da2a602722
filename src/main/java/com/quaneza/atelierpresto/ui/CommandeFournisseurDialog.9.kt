/*
 * Draws a horizontal progress timeline for a supplier order: one equal-width column per step in
 * StatutCommandeFournisseur.frise, each a dot between two half-connectors with a label below.
 * Progress comes from comparing enum ordinals, so frise must list its steps in ordinal order. A
 * cancelled status greys out every step and adds a cancellation pill after the row.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.StatutCommandeFournisseur

// Timeline of the steps of a supplier order; the current step gets a larger dot.
@Composable
internal fun SuiviStatut(statut: StatutCommandeFournisseur) {
    val etapes = StatutCommandeFournisseur.frise
    val annulee = statut == StatutCommandeFournisseur.ANNULEE
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        etapes.forEachIndexed { i, etape ->
            val faite = !annulee && etape.ordinal <= statut.ordinal
            val courante = etape == statut
            val couleur = if (annulee) line
                else if (faite) statutCouleur(etape) else line
            // This lets step i's right half-connector take step i+1's colour. Together with step
            // i+1's left half, the whole link between two reached steps is drawn in the
            // destination step's colour.
            val suivanteFaite = !annulee && i < etapes.lastIndex &&
                etapes[i + 1].ordinal <= statut.ordinal
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                // The row is fixed at 18dp, the size of the largest dot, so dots of both sizes and
                // the 3dp connectors share one centre line.
                Row(
                    Modifier.height(18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Connector towards the previous step
                    Box(
                        Modifier
                            .weight(1f)
                            .height(3.dp)
                            .background(
                                if (i == 0) Color.Transparent
                                else if (faite) couleur else line
                            )
                    )
                    // Both connectors take weight 1f, so the dot sits centred in its column and
                    // neighbouring columns' connectors meet edge to edge.
                    Box(
                        Modifier
                            .size(if (courante) 18.dp else 12.dp)
                            .clip(CircleShape)
                            .background(couleur),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (courante) {
                            // The small inner dot in the card colour makes the current step look
                            // like a ring.
                            Box(
                                Modifier
                                    .size(6.dp)
                                    .clip(CircleShape)
                                    .background(surfaceCard)
                            )
                        }
                    }
                    // Connector towards the next step
                    Box(
                        Modifier
                            .weight(1f)
                            .height(3.dp)
                            .background(
                                if (i == etapes.lastIndex) Color.Transparent
                                else if (suivanteFaite) statutCouleur(etapes[i + 1])
                                else line
                            )
                    )
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    etape.etape,
                    color = if (courante) ink
                        else if (faite) textSecondary else textMuted,
                    fontSize = 11.sp,
                    fontWeight = if (courante) FontWeight.Bold else FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
    // These are emitted after the Row into the caller's layout, so the pill appears below the
    // timeline only if the caller stacks its children vertically.
    if (annulee) {
        Spacer(Modifier.height(12.dp))
        Pill("Commande annul\u00e9e", danger, dangerSoft, compact = true)
    }
}
