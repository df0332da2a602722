/*
 * Holds the four picks of a new order, with the contact optional. At construction it derives the
 * matching ReferencesCommande from their ids.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.model.ElementReference
import com.quaneza.atelierpresto.model.ReferencesCommande

/**
 * Les quatre sélections d'une nouvelle commande : fournisseur, contact (optionnel), imputation,
 * affectation/réseau, et les identifiants correspondants.
 */
class ChoixNouvelleCommande(
    val fournisseur: ElementReference,
    val contact: ElementReference?,
    val imputation: ElementReference,
    val affectation: ElementReference,
) {
    /**
     * Built once from val properties, so it always matches them. A missing contact gives a null
     * contact id.
     */
    val references: ReferencesCommande = ReferencesCommande(
        idFournisseur = fournisseur.id,
        idContact = contact?.id,
        idImputation = imputation.id,
        idAffectation = affectation.id,
    )
}
