/*
 * Builds the footer row of the price-request dialog. From left to right it holds an optional
 * cancel button, a single alert message, an attachments button, and then FooterButtons. In
 * two-column mode FooterButtons sit in a fixed-width row aligned to the right; otherwise they sit
 * in a plain row. Flags shared with the dialog arrive as MutableState: they are read through
 * erreurOf, tentativeOf and deuxColonnesOf, and written through setters, so every change made here
 * recomposes the caller. Two small helpers write a request, or just its attachment list, back into
 * the caller's state.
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

// Largeur fixe de la colonne fournisseurs en mode deux colonnes.
private val LARGEUR_COLONNE_FOURNISSEURS = 320.dp

/**
 * Replaces the whole stored request with prix, so every field comes from prix.
 */
private fun onDemandeUpdated(demande: MutableState<DemandePrix>, prix: DemandePrix) {
    demande.value = prix
}

/**
 * The copy is built from courante, not from demande.value, so every field except pieces reflects
 * the snapshot the caller passes in.
 */
private fun onPiecesUpdated(courante: DemandePrix, demande: MutableState<DemandePrix>, pieces: List<String>) {
    demande.value = courante.copy(pieces = pieces)
}

// Pied du dialogue : annulation, alerte, pièces jointes et boutons de fin.
@Composable
private fun RowScope.DemandeActions(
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
    idCourant: MutableState<String?>,
    chargements: MutableState<Map<String, Long>>
) {
    // Annulation d'une demande enregistrée et non terminée.
    if (courante?.id != null && !courante.statut.terminee) {
        // Clicking only raises the confirmation flag; nothing is cancelled at this point.
        SoftButton(
            "Annuler la demande",
            { setConfirmerAnnulation(confirmerAnnulation, true) },
            icon = AppIcons.close,
            fg = danger,
            bg = dangerSoft
        )
        Spacer(Modifier.width(12.dp))
    }
    // Alerte contextuelle : erreur, champ requis vide après une tentative,
    // ou modifications non enregistrées sur une demande existante.
    val alerte = erreurOf(erreur)
        ?: manquant.takeIf { tentativeOf(tentative) }
        ?: "Modifications non enregistrées : enregistrez avant d'envoyer ou de commander".takeIf { modifiee && courante?.id != null }
    // Priority order: an error wins first. The missing-field text shows only after an attempt. The
    // unsaved notice needs both modifiee and an id. Example: with no error, tentative false,
    // manquant set and modifiee true on a saved request, the unsaved notice is shown.
    if (alerte != null) {
        // The colour follows the flags, not the message that won. With tentative true and manquant
        // null, the unsaved notice is drawn in danger colour.
        val couleurAlerte = when {
            erreurOf(erreur) != null || tentativeOf(tentative) -> danger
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
            { setPiecesJointesOuvertes(piecesJointesOuvertes, true) },
            icon = AppIcons.file
        )
        // This gap is added only in single-column mode, because there the next row has no fixed
        // width.
        if (!deuxColonnesOf(deuxColonnes)) Spacer(Modifier.width(10.dp))
    }
    // En deux colonnes, les boutons de fin sont alignés à droite dans une
    // ligne de la largeur de la colonne fournisseurs.
    if (deuxColonnesOf(deuxColonnes)) {
        // The width is 320 + 6 = 326 dp, so the buttons line up with the supplier column.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.width(LARGEUR_COLONNE_FOURNISSEURS + 6.dp)
        ) {
            FooterButtons(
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
        // Same FooterButtons arguments as the two-column branch; only the row's width and
        // alignment differ.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            FooterButtons(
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
