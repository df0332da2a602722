/*
 * Turns the add-suggestions step into a function object that takes a SuggestionFournisseur list,
 * matching a (List<SuggestionFournisseur>) -> Unit callback.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.model.ContactMail
import com.quaneza.atelierpresto.model.DemandePrix
import com.quaneza.atelierpresto.model.ElementReference
import kotlinx.coroutines.CoroutineScope

internal class DemandePrixAjouterSuggestionsAction(
    val scope: CoroutineScope,
    val suggestionEnCours: MutableState<String?>,
    val erreur: MutableState<String?>,
    val fournisseurPropose: MutableState<Pair<ElementReference, List<ContactMail>>?>,
    val d: MutableState<DemandePrix?>
) : (List<SuggestionFournisseur>) -> Unit {
    /**
     * The incoming list p1 is passed last, after the captured scope and states. d is a
     * MutableState holder, so the callee works on its current value rather than on a copy.
     */
    override fun invoke(p1: List<SuggestionFournisseur>) = ajouterSuggestions(scope, suggestionEnCours, erreur, fournisseurPropose, d, p1)
}
