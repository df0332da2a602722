package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.quaneza.atelierpresto.model.StatutCommandeFournisseur

/** Remet les critères de filtre des commandes à zéro. */
@Composable
fun razRechercheAction(
    rechNumero: MutableState<String>,
    rechFournisseur: MutableState<String>,
    rechAffaire: MutableState<String>,
    queMesCommandes: MutableState<Boolean>,
    filtreStatut: MutableState<StatutCommandeFournisseur?>,
): () -> Unit = remember(rechNumero, rechFournisseur, rechAffaire, queMesCommandes, filtreStatut) {
    { raz(rechNumero, rechFournisseur, rechAffaire, queMesCommandes, filtreStatut) }
}
