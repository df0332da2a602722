/*
 * Sealed set of software-update states, where Disponible and Telechargement carry a version string
 * and Erreur carries a message.
 */
package com.quaneza.atelierpresto

/** État de la mise à jour logicielle. */
sealed interface EtatMiseAJour {
    data object Inconnu : EtatMiseAJour
    data object Verification : EtatMiseAJour
    data object AJour : EtatMiseAJour
    data class Disponible(val version: String) : EtatMiseAJour
    data class Telechargement(val version: String) : EtatMiseAJour
    data class Erreur(val message: String) : EtatMiseAJour
}
