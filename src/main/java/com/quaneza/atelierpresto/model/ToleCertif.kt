/*
 * Gives each sheet certificate a display label and a lowercase apiKey for the API.
 */
package com.quaneza.atelierpresto.model

// Certificats de tôle ; chaque catégorie liste ceux qui lui correspondent.
enum class ToleCertif(val label: String, val apiKey: String) {
    P265("P265", "p265"),
    /**
     * Label and apiKey differ in more than case, so the key cannot be derived from the label.
     */
    P275("P275NL1/2", "p275"),
    A516("A516GR60", "a516"),
    CR_MO("10CrMo", "10crmo"),
    INOX("Inox", "inox"),
    PREMOULE("Pré-moulé", "premoule"),
}
