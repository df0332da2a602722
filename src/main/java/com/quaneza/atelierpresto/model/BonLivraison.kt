/*
 * Describes a delivery note attached to a receipt, with an optional PDF and a flag for partial
 * delivery.
 */
package com.quaneza.atelierpresto.model

/**
 * Métadonnées d'un bon de livraison joint à une réception, avec son fichier PDF éventuel.
 */
class BonLivraison(
    val id: Long,
    val numero: String,
    val dateAjout: String,
    val verificateur: String,
    val approbateur: String,
    val dateApprobation: String,
    /** "Partielle" pour une livraison partielle. */
    val etat: String,
    val pdf: ByteArray?,
) {
    /**
     * Leading or trailing spaces and letter case are ignored, so " partielle " also counts as
     * partial.
     */
    val partielle get() = etat.trim().equals("Partielle", ignoreCase = true)
}
