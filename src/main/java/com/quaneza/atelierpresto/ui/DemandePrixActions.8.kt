/*
 * Composable helpers build parts of an order-creation dialog from MutableState holders that the
 * caller owns and shares between them. The body places a form lambda in a full-size constrained
 * box. The footer works out its error text and button label from the send error, the created-order
 * id and the in-progress flag. Both section helpers feed a list state to Pastilles and write the
 * user's choice back.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.quaneza.atelierpresto.model.ElementReference

@Composable
internal fun envoiCorps(
    formulaire: @Composable BoxWithConstraintsScope.() -> Unit
) {
    // le formulaire d'envoi occupe toute la boîte de dialogue
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The lambda runs in BoxWithConstraintsScope, so the form can read the box's size limits.
        formulaire()
    }
}

/**
 * The send error always wins. Otherwise manquant is shown only while no order id exists, so with a
 * null error, manquant "X" and id 7, nothing is shown.
 */
@Composable
internal fun transformationPied(
    manquant: String?,
    onDismiss: () -> Unit,
    erreurEnvoi: androidx.compose.runtime.MutableState<String?>,
    idCommandeCreee: androidx.compose.runtime.MutableState<Long?>,
    enCours: androidx.compose.runtime.MutableState<Boolean>,
    creer: () -> Unit,
    boiteDeDialogue: RowScope
) {
    // tant que la commande n'est pas créée, signaler ce qui manque
    val erreur = erreurEnvoi.value
        ?: manquant.takeIf { idCommandeCreee.value == null }

    // enCours is checked first, so the label stays "Création…" even after an id is set.
    val labelAction = when {
        enCours.value -> "Création…"
        idCommandeCreee.value != null -> "Reprendre"
        else -> "Créer la commande"
    }
    boiteDeDialogue.PiedFormulaire(erreur, labelAction, creer, onDismiss)
}

@Composable
internal fun transformationSectionImputation(
    imputations: androidx.compose.runtime.MutableState<EtatListe>,
    imputationChoisie: androidx.compose.runtime.MutableState<ElementReference?>,
    erreurEnvoi: androidx.compose.runtime.MutableState<String?>,
    rechargement: androidx.compose.runtime.MutableState<Int>,
    sectionFormulaire: ColumnScope
) {
    // Selecting clears erreurEnvoi so an old send error goes away. Retry adds one to rechargement.
    Pastilles(
        etat = imputations.value, selection = imputationChoisie.value,
        onSelect = { imputationChoisie.value = it; erreurEnvoi.value = null },
        onReessayer = { rechargement.value += 1 },
        vide = "Aucune imputation"
    )
}

@Composable
internal fun transformationSectionAffectation(
    affectations: androidx.compose.runtime.MutableState<EtatListe>,
    affectationChoisie: androidx.compose.runtime.MutableState<ElementReference?>,
    erreurEnvoi: androidx.compose.runtime.MutableState<String?>,
    rechargement: androidx.compose.runtime.MutableState<Int>,
    sectionFormulaire: ColumnScope
) {
    // Same wiring as the imputation section, applied to affectations.
    Pastilles(
        etat = affectations.value, selection = affectationChoisie.value,
        onSelect = { affectationChoisie.value = it; erreurEnvoi.value = null },
        onReessayer = { rechargement.value += 1 },
        vide = "Aucune affectation"
    )
}
