package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** Mémorise l'action `nouvelleCommande` liée à l'état `choixNouvelle`. */
@Composable
fun nouvelleCommandeAction(choixNouvelle: MutableState<Boolean>): () -> Unit =
    remember(choixNouvelle) { { nouvelleCommande(choixNouvelle) } }
