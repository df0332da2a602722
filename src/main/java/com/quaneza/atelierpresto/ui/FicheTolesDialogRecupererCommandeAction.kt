/*
 * Wraps the tole sheet dialog's order retrieval as a no-argument callback that forwards its
 * captured scope, order number, message and loading holders, and form field holders to
 * ficheTolesDialogRecupererCommande. isNew is the only plain value. It is fixed at construction,
 * while every other input is live MutableState shared with the dialog.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.model.LigneTole
import com.quaneza.atelierpresto.model.ToleCategory
import kotlinx.coroutines.CoroutineScope

/**
 * commandeMessage and lignesAChoisir are nullable holders, so the callee can store null as well as
 * a Boolean-and-text pair or a list of LigneTole.
 */
internal class FicheTolesDialogRecupererCommandeAction(
    private val scope: CoroutineScope,
    private val noCommande: MutableState<String>,
    private val commandeMessage: MutableState<Pair<Boolean, String>?>,
    private val commandeLoading: MutableState<Boolean>,
    private val epaisseurText: MutableState<String>,
    private val nuance: MutableState<ToleCategory>,
    private val noBl: MutableState<String>,
    private val dateCommande: MutableState<String>,
    private val dateLivraison: MutableState<String>,
    private val isNew: Boolean,
    private val nbrePlaquesText: MutableState<String>,
    private val dimension: MutableState<String>,
    private val poidsPlaqueText: MutableState<String>,
    private val prixHtTonnesText: MutableState<String>,
    private val prixVenteMinKgText: MutableState<String>,
    private val lignesAChoisir: MutableState<List<LigneTole>?>,
) : () -> Unit {
    override fun invoke() {
        // The arguments are named because most of them share the type MutableState<String>, and a
        // positional mix-up would still compile.
        ficheTolesDialogRecupererCommande(
            scope = scope, noCommande = noCommande, commandeMessage = commandeMessage,
            commandeLoading = commandeLoading, epaisseurText = epaisseurText,
            nuance = nuance, noBl = noBl, dateCommande = dateCommande, dateLivraison = dateLivraison,
            isNew = isNew, nbrePlaquesText = nbrePlaquesText, dimension = dimension,
            poidsPlaqueText = poidsPlaqueText, prixHtTonnesText = prixHtTonnesText,
            prixVenteMinKgText = prixVenteMinKgText, lignesAChoisir = lignesAChoisir
        )
    }
}
