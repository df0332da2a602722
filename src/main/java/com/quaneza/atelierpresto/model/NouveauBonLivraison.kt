package com.quaneza.atelierpresto.model

/** Saisie d’un bon de livraison. */
class NouveauBonLivraison(
    val numero: String,
    val dateReception: String,
    val verificateur: String,
    val partielle: Boolean,
    val pdf: ByteArray?,            // contenu du PDF, ou null
    val nomFichier: String?
)
