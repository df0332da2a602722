/*
 * Adapts a per-item content-type function to lookups by list position.
 */
package com.quaneza.atelierpresto.ui

/** Type de contenu de l'élément à la position `index`. */
class SectionCommandesItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * An index outside the list throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
