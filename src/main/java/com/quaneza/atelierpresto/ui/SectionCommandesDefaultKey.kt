/*
 * A shared function object that returns null for every element given.
 */
package com.quaneza.atelierpresto.ui

/** Type de contenu par défaut des éléments : aucun. */
object SectionCommandesDefaultKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
