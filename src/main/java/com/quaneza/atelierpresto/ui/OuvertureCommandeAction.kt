package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.quaneza.atelierpresto.model.CommandeFournisseur

/** Ouvre la commande `c` via `onOpen`. */
@Composable
fun ouvrirCommandeAction(onOpen: (CommandeFournisseur) -> Unit, c: CommandeFournisseur): () -> Unit =
    remember(onOpen, c) { { onOpen(c) } }
