/*
 * Contract for updates, covering current version, enabled flag, observable state, and check and
 * install actions.
 */
package com.quaneza.atelierpresto

/** Mises à jour logicielles. */
interface MisesAJour {
    val version: String?
    val actives: Boolean
    val etat: EtatMiseAJour
    fun verifier()
    fun installer()
}
