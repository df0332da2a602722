/*
 * Builds the action row of the supplier-order dialog and its header block. Buttons appear
 * according to consultation mode, the actions the current order allows, its id prefix and whether
 * it is printable. Most buttons only set a caller-owned MutableState flag to open a sub-view,
 * while cancel and back-to-draft hand off to annulerCommandeAction and executer. A weighted spacer
 * splits the row into a left group and a right group, and dialogButtons supplies the closing
 * buttons. The header section reads the order from state and writes every edit back into it.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.ActionCommande
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.Utilisateur
import kotlinx.coroutines.CoroutineScope

/** Groupe les boutons secondaires à gauche, le pied d'enregistrement à droite. */
@Composable
internal fun RowScope.commandeFournisseurDialogActions(
    consultation: Boolean,
    c: MutableState<CommandeFournisseur>,
    utilisateur: Utilisateur?,
    onSave: (CommandeFournisseur) -> Unit,
    imprimable: Boolean,
    annulationEnCours: MutableState<Boolean>,
    message: MutableState<String?>,
    confirmerAnnulation: MutableState<Boolean>,
    journalOuvert: MutableState<Boolean>,
    bonsLivraisonOuverts: MutableState<Boolean>,
    apercuImpression: MutableState<Boolean>,
    piecesJointesOuvertes: MutableState<Boolean>,
    onDismiss: () -> Unit,
    modifiable: Boolean,
    scope: CoroutineScope,
    enregistrementEnCours: MutableState<Boolean>,
    deuxColonnes: MutableState<Boolean>,
) {
    // Hidden in consultation mode and when the current order does not allow cancelling; the label
    // changes while annulationEnCours is true.
    if (!consultation && ActionCommande.ANNULER.possible(c.value))
        SoftButton(
            if (annulationEnCours.value) "Annulation…" else "Annuler la commande",
            remember(c, utilisateur) { {
                annulerOuConfirmer(utilisateur, c, message, annulationEnCours, confirmerAnnulation)
            } },
            icon = AppIcons.close,
            color = danger,
            containerColor = dangerSoft,
        )
    // Needs both edit mode and permission for RETOUR_REDACTION on the current order value.
    if (!consultation && ActionCommande.RETOUR_REDACTION.possible(c.value))
        SoftButton(
            "Retour en rédaction",
            remember(c, utilisateur, onSave) { {
                executer(utilisateur, onSave, c, message, ActionCommande.RETOUR_REDACTION)
            } },
            icon = AppIcons.reset,
            color = textSecondary,
            containerColor = surfaceSoft,
        )
    // Always shown, and the label counts journal entries, so an order with 3 entries reads
    // "Journal · 3".
    SoftButton(
        "Journal · ${c.value.journal.size}",
        remember { { journalOuvert.value = true } },
        icon = AppIcons.calendar,
        color = textSecondary,
        containerColor = surfaceSoft,
    )
    // Uniquement pour les identifiants préfixés « cmd-api- ».
    if (c.value.id.startsWith("cmd-api-"))
        SoftButton(
            "Liste des bons de livraison",
            remember { { bonsLivraisonOuverts.value = true } },
            icon = AppIcons.`package`,
            color = textSecondary,
            containerColor = surfaceSoft,
        )
    if (imprimable)
        SoftButton(
            "Imprimer le bon de commande",
            remember { { apercuImpression.value = true } },
            icon = AppIcons.printer,
            color = textSecondary,
            containerColor = surfaceSoft,
        )
    // Takes all leftover width, pushing the attachments button and the closing buttons to the
    // right edge.
    Spacer(Modifier.weight(1f))
    if (c.value.id.startsWith("cmd-api-"))
        SoftButton(
            "Pièce(s) jointe(s) commande",
            remember { { piecesJointesOuvertes.value = true } },
            icon = AppIcons.file,
        )
    // Declared once so the same closing buttons render in either layout branch below.
    val boutonsFin: @Composable RowScope.() -> Unit = {
        footerFermer(onDismiss, modifiable, c, onSave, utilisateur, scope, enregistrementEnCours, message)
    }
    // En deux colonnes, les boutons de fin sont alignés sur la largeur de la colonne de droite.
    if (deuxColonnes.value) {
        // Fixed at the right column width plus 6 dp; spacedBy with Alignment.End packs the buttons
        // to the right with 10 dp gaps.
        Row(
            Modifier.width(LARGEUR_COLONNE_DROITE + 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) { boutonsFin() }
    } else {
        // In one column the closing buttons sit directly in the outer row, after the spacer.
        boutonsFin()
    }
}

/**
 * Passes the current order and header lists to BlocEnTete and writes each edited order back into
 * c.
 */
@Composable
internal fun blocEnTeteSection(
    modifiable: Boolean,
    symbole: String,
    c: MutableState<CommandeFournisseur>,
    listes: MutableState<ListesEnTete>,
) {
    val fournisseur = c.value
    val tete = listes.value
    // Remembered per state object, and each edit replaces the whole order value, which recomposes
    // everything reading c.
    val onChange = remember(c) { { nouveau: CommandeFournisseur -> c.value = nouveau } }
    BlocEnTete(fournisseur, modifiable, symbole, tete, onChange)
}
