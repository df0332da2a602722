/*
 * Captures everything enregistrer needs, so the save step can be passed on as a
 * plain () -> Unit.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.model.DemandePrix
import kotlinx.coroutines.CoroutineScope

internal class DemandePrixEnregistrerAction(
    val courante: DemandePrix,
    val manquant: String?,
    val scope: CoroutineScope,
    val tentative: MutableState<Boolean>,
    val enCours: MutableState<Boolean>,
    val erreur: MutableState<String?>,
    val login: String,
    val onModifiee: () -> Unit,
    val idCourant: MutableState<Long?>,
    val chargements: MutableState<Int>
) : () -> Unit {
    /**
     * Arguments go in constructor order. courante, manquant and login are frozen when the object
     * is built, so a new instance is needed for new values.
     */
    override fun invoke() = enregistrer(courante, manquant, scope, tentative, enCours, erreur, login, onModifiee, idCourant, chargements)
}
