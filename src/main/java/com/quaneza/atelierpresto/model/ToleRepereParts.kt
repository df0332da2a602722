/*
 * Holds a plate marking split into four string parts.
 */
package com.quaneza.atelierpresto.model

data class ToleRepereParts(
    val prefix: String,
    val epaisseur: String,
    val chrono: String,
    val site: String
) {
    /**
     * Hyphen only before site; e.g. "A","12","034","SR" gives "A12034-SR".
     */
    val full: String get() = "$prefix$epaisseur$chrono-$site"
}
