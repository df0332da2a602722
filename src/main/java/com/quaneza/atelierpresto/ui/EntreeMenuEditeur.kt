package com.quaneza.atelierpresto.ui

/**
 * Un choix du menu éditeur : libellé, détail optionnel et action.
 */
class EntreeMenuEditeur(
    val libelle: String,
    val detail: String = "",
    val action: () -> Unit,
)
