/*
 * Builds the parts of a supplier order dialog around one shared MutableState<CommandeFournisseur>.
 * Every section reads that state and writes back whole new order values. Line and supplier edits
 * replace the order directly. An action button first asks the action whether it refuses the order,
 * saves the order when it can still be edited, and only then launches the action. The line section
 * sits in a scrolling column sized by the available height.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.ActionCommande
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.LigneCommandeFournisseur
import com.quaneza.atelierpresto.model.Utilisateur
import kotlinx.coroutines.CoroutineScope

private fun onLignesChange(cState: MutableState<CommandeFournisseur>, lignes: List<LigneCommandeFournisseur>) {
    // Assigning a copy rather than changing the list in place gives the state a new value, so
    // readers of cState recompose; every other field of the order is kept.
    cState.value = cState.value.copy(lignes = lignes)
}

@Composable
internal fun LignesSection(
    modifiable: Boolean,
    symbole: String,
    enEvidence: ((LigneCommandeFournisseur) -> Boolean)?,
    cState: MutableState<CommandeFournisseur>,
    modifier: Modifier,
    remplir: Boolean,
) {
    val commande = cState.value
    // Remembering the callback, keyed on cState, gives BlocLignes the same lambda instance across
    // recompositions. The trailing Unit makes the lambda return Unit.
    val onChange = remember(cState) { { lignes: List<LigneCommandeFournisseur> -> onLignesChange(cState, lignes); Unit } }
    BlocLignes(commande, modifiable, symbole, remplir, enEvidence, modifier, onChange = onChange)
}

private fun onFournisseurChange(cState: MutableState<CommandeFournisseur>, it: CommandeFournisseur) { cState.value = it }

private fun onActionChoisie(
    action: ActionCommande,
    utilisateur: Utilisateur?,
    modifiable: Boolean,
    cState: MutableState<CommandeFournisseur>,
    messageState: MutableState<String?>,
    fenetreEnvoiState: MutableState<Boolean>,
    approbationState: MutableState<Boolean>,
    transmissionState: MutableState<ActionCommande?>,
    onSave: (CommandeFournisseur) -> Unit,
    scope: CoroutineScope,
    enregistrementEnCoursState: MutableState<Boolean>,
) {
    // refus yields a message when the action is not allowed for this order and user, or null. A
    // message is shown and nothing is saved or launched.
    val refus = action.refus(cState.value, utilisateur)
    if (refus != null) {
        messageState.value = refus
    } else {
        // Cancelling never saves first, so unsaved edits are not written before a cancellation.
        // Read-only orders also skip the save. Every other allowed action on an editable order
        // runs only after enregistrerPuis completes its save.
        if (modifiable && action != ActionCommande.ANNULER) {
            enregistrerPuis(onSave, utilisateur, scope, enregistrementEnCoursState, cState, messageState) {
                lancer(action, utilisateur, cState, messageState, fenetreEnvoiState, approbationState, transmissionState, onSave)
            }
        } else {
            lancer(action, utilisateur, cState, messageState, fenetreEnvoiState, approbationState, transmissionState, onSave)
        }
    }
}

@Composable
internal fun ColumnScope.ContenuPrincipal(
    modifiable: Boolean,
    toutesCommandes: List<CommandeFournisseur>,
    cState: MutableState<CommandeFournisseur>,
    onSave: (CommandeFournisseur) -> Unit,
    utilisateur: Utilisateur?,
    coroutineScope: CoroutineScope,
    consultation: Boolean,
    enregistrementEnCoursState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    listesState: MutableState<ListesEnTete>,
    fenetreEnvoiState: MutableState<Boolean>,
    approbationState: MutableState<Boolean>,
    transmissionState: MutableState<ActionCommande?>,
    etireEnHauteur: Boolean,
) {
    // Modifier.weight exists only in ColumnScope. With etireEnHauteur it lets the supplier block
    // take the column's remaining height; otherwise the block keeps its natural size.
    val positionnement = if (etireEnHauteur) Modifier.weight(1f) else Modifier
    // Remplace la commande par celle donnée, l'enregistre puis la recharge
    val enregistrer = remember(cState, onSave, utilisateur, coroutineScope) {
        EnregistrerRechargerRef(enregistrementEnCoursState, cState, coroutineScope, onSave, messageState, utilisateur)
    }
    // The supplier block can replace the whole order through the remembered callback. It can also
    // have a changed order saved and reloaded through enregistrer.
    BlocFournisseur(
        cState.value, modifiable, toutesCommandes,
        positionnement, enregistrer,
        listesState.value.imputations, remember(cState) { { commande: CommandeFournisseur -> onFournisseurChange(cState, commande) } },
    )
    // In consultation mode the validation block is not shown, so no action can be started from
    // this content.
    if (!consultation) {
        BlocValidation(
            c = cState.value, utilisateur = utilisateur, message = messageState.value,
            onAction = remember(cState, utilisateur, onSave, modifiable, coroutineScope) {
                { action ->
                    onActionChoisie(
                        action, utilisateur, modifiable, cState, messageState, fenetreEnvoiState,
                        approbationState, transmissionState, onSave, coroutineScope, enregistrementEnCoursState,
                    )
                }
            },
        )
    }
}

@Composable
internal fun SectionEtat(cState: MutableState<CommandeFournisseur>) {
    PrestoCard(Modifier.fillMaxWidth(), PaddingValues(18.dp)) { ContenuEtat(cState) }
}

@Composable
private fun ColumnScope.ContenuEtat(cState: MutableState<CommandeFournisseur>) {
    Text("État commande", color = Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(16.dp))
    // Only the order's statut is passed on, so this section changes only when the status does.
    SuiviStatut(cState.value.statut)
}

@Composable
private fun LignesPleineLargeur(lignesCommande: @Composable (Modifier, Boolean) -> Unit) {
    // Lines shown here always fill the whole space and get true for the filling flag.
    lignesCommande(Modifier.fillMaxSize(), true)
}

@Composable
internal fun BoxWithConstraintsScope.ContenuLignes(
    enTete: @Composable () -> Unit,
    lignesCommande: @Composable (Modifier, Boolean) -> Unit,
) {
    // maxHeight comes from the BoxWithConstraints receiver, so the anchored column is sized to the
    // height actually available.
    ColonneDetailsAncree(
        zone = maxHeight,
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        enTete = enTete,
        carte = { LignesPleineLargeur(lignesCommande) },
    )
}
