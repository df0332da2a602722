/*
 * Wraps a call to transformationDemandePrixDialogTransformer in a no-argument function object, so
 * the thirteen values it needs are captured once and then passed on every invocation. It can be
 * handed over wherever a plain () -> Unit callback is expected.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.model.DemandePrix
import com.quaneza.atelierpresto.model.ElementReference
import com.quaneza.atelierpresto.model.FournisseurConsulte
import com.quaneza.atelierpresto.model.LigneDemandePrix
import kotlinx.coroutines.CoroutineScope

// Référence à la fonction de transformation de la demande de prix, avec l'état qu'elle capture.
internal class DemandePrixTransformerAction(
    val manquant: String?,
    val scope: CoroutineScope,
    val idCommandeCreee: MutableState<Long?>,
    val enCours: MutableState<Boolean>,
    val erreur: MutableState<String?>,
    val f: FournisseurConsulte,
    val lignes: List<LigneDemandePrix>,
    val idDemande: Long,
    val onTransformee: (Long) -> Unit,
    val imputation: MutableState<ElementReference?>,
    val affectation: MutableState<ElementReference?>,
    val lignesCopiees: MutableState<Boolean>,
    val d: DemandePrix
) : () -> Unit {
    /**
     * Arguments go in constructor order. The MutableState holders are passed themselves, so the
     * callee reads and writes their latest values, while manquant, f, lignes, idDemande and d stay
     * as they were when the object was built.
     */
    override fun invoke() = transformationDemandePrixDialogTransformer(manquant, scope, idCommandeCreee, enCours, erreur, f, lignes, idDemande, onTransformee, imputation, affectation, lignesCopiees, d)
}
