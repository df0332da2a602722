/*
 * Defines the ordered lifecycle of a supplier order, where each status carries a label, a
 * progress-step name and a verified flag. The companion derives two lists from that order.
 */
package com.quaneza.atelierpresto.model

/**
 * Statuts d'une commande fournisseur, avec leur libellé, leur étape
 * et l'indicateur de vérification.
 */
enum class StatutCommandeFournisseur(
    val label: String,
    val etape: String,
    val verifiee: Boolean,
) {
    EN_REDACTION("En rédaction", "Rédaction", false),
    ATTENTE_VERIFICATION("Attente de vérification", "Validation demandée", false),
    ATTENTE_APPROBATION("Attente d'approbation", "Vérifiée", false),
    /**
     * From here on every status has verifiee true, so verifiees holds APPROUVEE through ANNULEE.
     */
    APPROUVEE("Approuvée", "Approuvée", true),
    ENVOYEE("Envoyée", "Envoyée", true),
    RECEPTIONNEE("Réceptionnée", "Réceptionnée", true),
    COMPTABILISEE("Comptabilisée", "Comptabilisée", true),
    ANNULEE("Annulée", "Annulée", true);

    /**
     * Both lists keep declaration order, so reordering entries changes the timeline; frise ends at
     * COMPTABILISEE with seven steps.
     */
    companion object {
        /** Étapes de la frise de progression (hors « Annulée »). */
        val frise: List<StatutCommandeFournisseur> = entries.filter { it != ANNULEE }

        /** Statuts marqués comme vérifiés. */
        val verifiees: List<StatutCommandeFournisseur> = entries.filter { it.verifiee }
    }
}
