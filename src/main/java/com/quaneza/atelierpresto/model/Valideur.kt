package com.quaneza.atelierpresto.model

/** Une personne pouvant vérifier et/ou approuver une commande. */
data class Valideur(
    val nom: String,
    val email: String,
    val verificateur: Boolean,
    val approbateur: Boolean
)
