/*
 * Packages the creation inputs into a no-argument lambda that forwards them to creer, so a UI
 * trigger can start creation.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.model.ElementReference
import kotlinx.coroutines.CoroutineScope

/**
 * It captures the state holders themselves, not snapshots of their values, so nothing is frozen
 * when the lambda is built.
 */
private fun creerAction(
    manquant: String?,
    scope: CoroutineScope,
    creationEnCours: MutableState<Boolean>,
    erreurCreation: MutableState<String?>,
    fournisseur: MutableState<ElementReference?>,
    contact: MutableState<ElementReference?>,
    imputation: MutableState<ElementReference?>,
    affectation: MutableState<ElementReference?>,
    onCreee: (Long, ChoixNouvelleCommande) -> Unit,
) = { creer(manquant, scope, creationEnCours, erreurCreation, fournisseur, contact, imputation, affectation, onCreee) }
