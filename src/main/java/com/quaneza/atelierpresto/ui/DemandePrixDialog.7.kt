/*
 * Renders a three-stage timeline for a price request. Its status becomes the index of the current
 * stage, and each dot, connector half and label is coloured by whether that stage has been
 * reached. A cancelled request greys every stage and adds a danger pill below.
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
import com.quaneza.atelierpresto.model.DemandePrix
import com.quaneza.atelierpresto.model.StatutDemandePrix

// Draws the progress track of a price request: one segment and dot per stage,
// coloured by how far the request has got, followed by a notice when the request
// has been cancelled.
@Composable
internal fun FriseDemande(c: DemandePrix) {
    val etapes = listOf("En rédaction", "Envoyée", "Commande créée")
    val annulee = c.statut == StatutDemandePrix.ANNULEE
    // ANNULEE maps to -1 so that `i == courante` never matches, which means no dot is enlarged and
    // no label is bolded.
    val courante = when (c.statut) {
        StatutDemandePrix.EN_REDACTION -> 0
        StatutDemandePrix.ENVOYEE -> 1
        StatutDemandePrix.CLOTUREE -> 2
        StatutDemandePrix.ANNULEE -> -1
    }
    // Indexed by stage position, so this list needs at least as many entries as `etapes`.
    val couleurs = listOf(Color(0xFF64748B), Primary, StatusConformeText)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        etapes.forEachIndexed { i, etape ->
            val faite = !annulee && i <= courante
            val couleur = if (faite) couleurs[i] else Line
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                // Segment + point + segment
                Row(Modifier.height(18.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The first stage has no incoming connector, so its left half is transparent.
                    Box(Modifier.weight(1f).height(3.dp).background(if (i == 0) Color.Transparent else if (faite) couleur else Line))
                    Box(
                        Modifier.size(if (i == courante) 18.dp else 12.dp).clip(CircleShape).background(couleur),
                        contentAlignment = Alignment.Center
                    ) {
                        // A small card-coloured dot inside the enlarged one draws the current
                        // stage as a ring.
                        if (i == courante) Box(Modifier.size(6.dp).clip(CircleShape).background(SurfaceCard))
                    }
                    // The right half takes the next stage's colour once that stage is reached, so
                    // both halves of a connector match. With ENVOYEE, stage 0's right half and
                    // stage 1's left half are both Primary.
                    Box(Modifier.weight(1f).height(3.dp).background(
                        if (i == etapes.lastIndex) Color.Transparent else if (!annulee && i < etapes.lastIndex && i + 1 <= courante) couleurs[i + 1] else Line
                    ))
                }
                Spacer(Modifier.height(8.dp))
                // Current stage uses Ink, earlier done stages TextSecondary, and pending or
                // cancelled stages TextMuted.
                Text(etape, color = if (i == courante) Ink else if (faite) TextSecondary else TextMuted,
                    fontSize = 11.sp, fontWeight = if (i == courante) FontWeight.Bold else FontWeight.Medium,
                    textAlign = TextAlign.Center)
            }
        }
    }
    if (annulee) {
        Spacer(Modifier.height(12.dp))
        Pill("Demande annulée", Danger, DangerSoft, strong = true)
    }
}
