/*
 * Being sealed, a when over it covers exactly two cases: Autorise with the user, or Refuse with
 * its message.
 */
package com.quaneza.atelierpresto.model

/** Résultat d'une connexion : utilisateur reconnu, ou refus avec la raison. */
sealed interface ResultatConnexion {
    data class Autorise(val utilisateur: Utilisateur) : ResultatConnexion
    data class Refuse(val message: String) : ResultatConnexion
}
