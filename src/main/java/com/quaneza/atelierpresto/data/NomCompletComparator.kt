/*
 * Orders Utilisateur values by nomComplet, ignoring letter case.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.Utilisateur

class NomCompletComparator : Comparator<Utilisateur> {
    /**
     * Lowercasing both sides makes "dupont" and "Dupont" compare as 0.
     */
    override fun compare(a: Utilisateur, b: Utilisateur): Int =
        compareValues(a.nomComplet.lowercase(), b.nomComplet.lowercase())
}
