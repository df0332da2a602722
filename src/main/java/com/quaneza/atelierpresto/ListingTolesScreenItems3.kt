/*
 * Builds a row's content type by passing items[index] to the supplied contentType function.
 */
package com.quaneza.atelierpresto

/** Type de contenu d'une ligne, calculé à partir de l'élément à l'index donné. */
class ListingTolesScreenItems3(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * The result depends only on the element, so equal elements give equal types.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
