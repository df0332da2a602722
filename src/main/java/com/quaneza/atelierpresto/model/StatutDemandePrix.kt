/*
 * Models the lifecycle of a price request and maps server labels to statuses, tolerating labels
 * that do not match exactly.
 */
package com.quaneza.atelierpresto.model

/**
 * Statut d'une demande de prix. Deux statuts terminaux : CLOTUREE et ANNULEE.
 */
enum class StatutDemandePrix(val label: String, val api: String) {
    EN_REDACTION("En rédaction", "En rédaction"),
    ENVOYEE("Envoyée", "Envoyée"),
    CLOTUREE("Clôturée", "Clôturée"),
    ANNULEE("Annulée", "Annulée");

    val terminee: Boolean get() = this == CLOTUREE || this == ANNULEE

    companion object {
        /** Libellé serveur → enum (repli tolérant sur EN_REDACTION). */
        fun depuisApi(texte: String): StatutDemandePrix {
            // The input and every api label pass through the same normaliser() so they are
            // compared in one form.
            val t = texte.normaliser()
            return entries.firstOrNull { it.api.normaliser() == t }
                ?: when {
                    t.startsWith("envoy") -> ENVOYEE
                    t.startsWith("clotur") -> CLOTUREE
                    t.startsWith("annul") -> ANNULEE
                    else -> EN_REDACTION
                }
        }
    }
}
