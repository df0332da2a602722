/*
 * Orders validators so the one whose e-mail matches the last-used address comes first.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.model.Valideur

/** Tri décroissant : le validateur dont l'e-mail correspond à [dernierEmail]
 *  (sans tenir compte de la casse) passe en tête de liste. */
class DernierEmailComparator<T>(private val dernierEmail: String) : Comparator<Valideur> {
    override fun compare(a: Valideur, b: Valideur): Int {
        val comparable = dernierEmail.isNotEmpty() && b.email.equals(dernierEmail, true)
        // Arguments are swapped: if only a matches, compareValues(false, true) is negative, so a
        // sorts first.
        return compareValues(comparable, dernierEmail.isNotEmpty() && a.email.equals(dernierEmail, true))
    }
}
