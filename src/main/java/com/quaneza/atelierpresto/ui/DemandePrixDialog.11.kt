/*
 * Builds the footer row of the price-request dialog. From left to right it holds an optional
 * cancel button, a single alert message, an attachments button, and then boutonsFin. In
 * two-column mode boutonsFin sit in a fixed-width row aligned to the right; otherwise they sit
 * in a plain row. Flags shared with the dialog arrive as MutableState, so every change made here
 * recomposes the caller. A small helper writes a request back into the caller's state.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.DemandePrix
import kotlinx.coroutines.CoroutineScope

/**
 * Replaces the whole stored request with prix, so every field comes from prix.
 */
private fun onDemandeUpdated(demande: MutableState<DemandePrix>, prix: DemandePrix) {
    demande.value = prix
}

// Pied du dialogue : annulation, alerte, pièces jointes et boutons de fin.
@Composable
internal fun RowScope.DemandeActions(
    courante: DemandePrix?,
    manquant: String?,
    confirmerAnnulation: MutableState<Boolean>,
    erreur: MutableState<String?>,
    tentative: MutableState<Boolean>,
    modifiee: Boolean,
    piecesJointesOuvertes: MutableState<Boolean>,
    deuxColonnes: MutableState<Boolean>,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    login: String,
    onModifiee: () -> Unit,
    enCours: MutableState<Boolean>,
    idCourant: MutableState<Long?>,
    chargements: MutableState<Int>
) {
    // Annulation d'une demande enregistrée et non terminée.
    if (courante?.id != null && !courante.statut.terminee) {
        // Clicking only raises the confirmation flag; nothing is cancelled at this point.
        SoftButton(
            "Annuler la demande",
            { confirmerAnnulation.value = true },
            icon = AppIcons.close,
            fg = danger,
            bg = dangerSoft
        )
        Spacer(Modifier.width(12.dp))
    }
    // Alerte contextuelle : erreur, champ requis vide après une tentative,
    // ou modifications non enregistrées sur une demande existante.
    val alerte = erreur.value
        ?: manquant.takeIf { tentative.value }
        ?: "Modifications non enregistrées : enregistrez avant d'envoyer ou de commander".takeIf { modifiee && courante?.id != null }
    // Priority order: an error wins first. The missing-field text shows only after an attempt. The
    // unsaved notice needs both modifiee and an id. Example: with no error, tentative false,
    // manquant set and modifiee true on a saved request, the unsaved notice is shown.
    if (alerte != null) {
        // The colour follows the flags, not the message that won. With tentative true and manquant
        // null, the unsaved notice is drawn in danger colour.
        val couleurAlerte = when {
            erreur.value != null || tentative.value -> danger
            else -> statusAttenteText
        }
        Icon(AppIcons.alert, null, Modifier.size(16.dp), tint = couleurAlerte)
        Spacer(Modifier.width(8.dp))
        Text(
            alerte,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            color = couleurAlerte,
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
        Spacer(Modifier.width(12.dp))
    } else {
        // Without an alert, this weighted spacer still pushes the buttons to the right edge.
        Spacer(Modifier.weight(1f))
    }
    // Visionneuse des pièces jointes de la demande : visible uniquement si la
    // demande est enregistrée
    if (courante?.id != null) {
        SoftButton(
            "Pièce(s) jointe(s) demande",
            { piecesJointesOuvertes.value = true },
            icon = AppIcons.file
        )
        // This gap is added only in single-column mode, because there the next row has no fixed
        // width.
        if (!deuxColonnes.value) Spacer(Modifier.width(10.dp))
    }
    // En deux colonnes, les boutons de fin sont alignés à droite dans une
    // ligne de la largeur de la colonne fournisseurs.
    if (deuxColonnes.value) {
        // The width is 360 + 6 = 366 dp, so the buttons line up with the supplier column.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.width(LARGEUR_COLONNE_FOURNISSEURS + 6.dp)
        ) {
            boutonsFin(
                onDismiss,
                courante,
                modifiee,
                manquant,
                scope,
                login,
                onModifiee,
                enCours,
                tentative,
                erreur,
                idCourant,
                chargements
            )
        }
    } else {
        // Same boutonsFin arguments as the two-column branch; only the row's width and
        // alignment differ.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            boutonsFin(
                onDismiss,
                courante,
                modifiee,
                manquant,
                scope,
                login,
                onModifiee,
                enCours,
                tentative,
                erreur,
                idCourant,
                chargements
            )
        }
    }
}
