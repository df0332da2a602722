package com.quaneza.atelierpresto.model

/**
 * Une ligne de la demande de prix fournisseur. [idLigne] peut être null ;
 * [cle] identifie la ligne.
 */
data class LigneDemandePrix(
    val cle: String,
    val idLigne: Long? = null,
    val ref: String = "",
    val designation: String = "",
    val quantite: Double = 1.0
) {
    /** Ni référence ni désignation saisies. */
    val vide: Boolean get() = ref.isBlank() && designation.isBlank()
}
