/*
 * Builds the header and footer rows of an order dialog, and the cancel step. Every part reads the
 * order from the shared cState, so an update made through changerDevise is shown when the row
 * redraws.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.ActionCommande
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.Devise
import com.quaneza.atelierpresto.model.Utilisateur
import kotlinx.coroutines.CoroutineScope

// En-tête du dialogue : pastilles de statut et choix de la devise.
@Composable
internal fun RowScope.statusPills(
    consultation: Boolean,
    modificationExceptionnelle: Boolean,
    modifiable: Boolean,
    cState: MutableState<CommandeFournisseur>,
) {
    // Text and both colours come from the current status, read again through commande(cState) each
    // time.
    Pill(lireCommande(cState).statut.label, statutCouleur(lireCommande(cState).statut), statutFond(lireCommande(cState).statut), strong = true)
    if (consultation) { Spacer(Modifier.width(8.dp)); Pill("Consultation seule", textSecondary, surfaceSoft) }
    if (modificationExceptionnelle) { Spacer(Modifier.width(8.dp)); Pill("Modification autorisée", statusAttenteText, amberSoft) }
    Spacer(Modifier.width(12.dp))
    // Only a modifiable order gets a selector, and a choice is written back into cState by
    // changerDevise; otherwise the currency is just shown.
    if (modifiable) SegmentedControl(Devise.entries, lireCommande(cState).devise, ::libelleDevise) { ecrireDevise(cState, it) }
    else Pill(lireCommande(cState).devise.label, textSecondary, surfaceSoft)
}

/** Affiche le motif de refus de l'annulation, sinon demande sa confirmation (sauf annulation déjà en cours). */
internal fun annulerOuConfirmer(u: Utilisateur?, cState: MutableState<CommandeFournisseur>, messageState: MutableState<String?>, annulationEnCoursState: MutableState<Boolean>, confirmerAnnulationState: MutableState<Boolean>) {
    // A non-null refusal reason goes to messageState and ends the call, so no confirmation is
    // requested.
    ActionCommande.ANNULER.refus(lireCommande(cState), u)?.let { ecrireMessage(messageState, it); return }
    // While a cancellation is already in progress, a second request leaves the confirmation flag
    // unchanged.
    if (lireAnnulationEnCours(annulationEnCoursState)) return
    ecrireConfirmerAnnulation(confirmerAnnulationState, true)
}

/**
 * Close is always offered; save appears only when the order is modifiable.
 */
@Composable
internal fun RowScope.footerFermer(onDismiss: () -> Unit, modifiable: Boolean, cState: MutableState<CommandeFournisseur>, onSave: (CommandeFournisseur) -> Unit, u: Utilisateur?, scope: CoroutineScope, enregistrementEnCoursState: MutableState<Boolean>, messageState: MutableState<String?>) {
    SoftButton("Fermer", onDismiss, contentColor = textSecondary, containerColor = surfaceSoft)
    // The label changes while saving is in progress, and enregistrerPuis receives both onSave and
    // onDismiss.
    if (modifiable) GradientButton(if (lireEnregistrementEnCours(enregistrementEnCoursState)) "Enregistrement…" else "Enregistrer / Fermer", { enregistrerPuis(onSave, u, scope, enregistrementEnCoursState, cState, messageState, onDismiss) }, leadingEmoji = AppIcons.check)
}
