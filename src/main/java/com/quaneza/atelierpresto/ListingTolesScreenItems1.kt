/*
 * Content-type function that gives every row a null content type.
 */
package com.quaneza.atelierpresto

/** Type de contenu par défaut des lignes : aucun. */
object ListingTolesScreenItems1 : (Any?) -> Any? {
    override fun invoke(p1: Any?) = null
}
