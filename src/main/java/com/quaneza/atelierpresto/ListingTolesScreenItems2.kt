/*
 * Builds a row's key by passing items[index] to the supplied key function.
 */
package com.quaneza.atelierpresto

/** Clé d'une ligne, calculée à partir de l'élément à l'index donné. */
class ListingTolesScreenItems2(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
