package com.quaneza.atelierpresto.model

/**
 * Fournisseur consulté, avec la personne de contact éventuelle (`idContact`, `emailContact`)
 * et la date d'envoi, vide tant que la demande n'a pas été envoyée.
 */
data class FournisseurConsulte(
    val idFournisseur: Long,
    val nom: String,
    val idContact: Long? = null,
    val emailContact: String = "",
    val dateEnvoi: String = ""
) {
    /** Vrai si la date d'envoi est renseignée. */
    val envoyee: Boolean get() = dateEnvoi.isNotBlank()
}
