package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.quaneza.atelierpresto.model.CommandeFournisseur

/** Sélectionne la commande `c` via `onSelect`. */
@Composable
fun selectionnerCommande(onSelect: (CommandeFournisseur) -> Unit, c: CommandeFournisseur): () -> Unit =
    remember(onSelect, c) { { onSelect(c) } }
