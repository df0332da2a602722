/*
 * Renders one consulted supplier inside a price request as a bordered card. The supplier's sent
 * flag and the request's finished status decide what the card shows: the status pill, the trash
 * button, the send-date line and the action buttons. Every action is passed back to the caller
 * through callbacks, and the card holds no state of its own.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.DemandePrix
import com.quaneza.atelierpresto.model.FournisseurConsulte

// Draws the card that shows a supplier's quote: its name, status pill, contact line,
// and the action buttons that depend on whether the quote is still open.
@Composable
internal fun CarteFournisseurConsulte(
    f: FournisseurConsulte,
    d: DemandePrix,
    actionsPossibles: Boolean,
    onRetirer: () -> Unit,
    onEnvoyer: () -> Unit,
    onRetenir: () -> Unit
) {
    // Sent suppliers get the primary-colored "Envoyée" pill, and unsent ones get the amber "À
    // envoyer" pill.
    val (texteEtat, couleurEtat, fondEtat) = if (f.envoyee)
        Triple("Envoyée", Primary, PrimarySoft)
    else
        Triple("À envoyer", StatusAttenteText, AmberSoft)
    // Once the request's status is finished, the card becomes read-only: no trash button and no
    // action buttons.
    val ouverte = !d.statut.terminee
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(SurfaceLight)
            .border(1.dp, Line, RoundedCornerShape(14.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                f.nom, color = Primary, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // A supplier can only be removed before the request is sent to them, so a supplier who
            // already has the request keeps their card.
            if (ouverte && !f.envoyee) {
                RoundIconButton(AppIcons.trash, onRetirer, size = 28.dp, tint = Danger, contentDescription = "Retirer ce fournisseur")
            }
        }
        Pill(texteEtat, couleurEtat, fondEtat, compact = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(AppIcons.mail, null, tint = TextMuted, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(8.dp))
            // A blank or whitespace-only address shows a muted placeholder instead of an empty
            // line.
            Text(
                if (f.emailContact.isBlank()) "Pas d'adresse e-mail" else f.emailContact,
                color = if (f.emailContact.isBlank()) TextMuted else TextSecondary,
                fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }
        if (f.envoyee) Text("Envoyée le ${f.dateEnvoi}", color = TextMuted, fontSize = 11.sp)
        // Buttons need both an open request and the caller's actionsPossibles flag. For example,
        // with envoyee true, an open request and actionsPossibles true, the card shows "Renvoyer"
        // plus "Retenir et commander" and no trash.
        if (ouverte && actionsPossibles) {
            // Sending and resending share the onEnvoyer callback; only the label changes.
            SoftButton(
                if (f.envoyee) "Renvoyer" else "Envoyer", onEnvoyer, icon = AppIcons.send,
                modifier = Modifier.fillMaxWidth().padding(top = 2.dp), height = 32.dp
            )
            // A supplier can be retained only after the request has been sent to them.
            if (f.envoyee) {
                GradientButton(
                    "Retenir et commander", onRetenir, icon = AppIcons.check,
                    modifier = Modifier.fillMaxWidth(), height = 34.dp
                )
            }
        }
    }
}
