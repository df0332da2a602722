/*
 * Lists the main application tabs as fixed enum constants.
 */
package com.quaneza.atelierpresto.model

enum class MainTab {
    TIGES_ECROUS, TOLES, ETIQUETTES, LISTING_TOLES, COMMANDES_FOURNISSEUR, DEMANDES_PRIX, FOURNISSEURS, PRODUITS, EXPEDITIONS, PARAMETRES, ADMIN
}
