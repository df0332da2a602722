/*
 * Defines the cost-allocation sites, each with a display label, short code and numeric API id.
 */
package com.quaneza.atelierpresto.model

// Sites d'imputation ; apiId est l'identifiant utilisé par l'API.
enum class SiteImputation(val label: String, val code: String, val apiId: Int) {
    /**
     * apiId does not follow declaration order, so ordinal cannot replace it.
     */
    SAINT_ROMAIN("Saint Romain", "SR", 2),
    MARSEILLE("Marseille", "MA", 1),
    LYON("Lyon", "LY", 3),
}
