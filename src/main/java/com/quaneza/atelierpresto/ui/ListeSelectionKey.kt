/*
 * Turns a per-element key function into the index-based key lambda that lazy lists expect.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.model.ElementReference

/** `key` d'un item : la clé calculée pour l'élément à cet index. */
internal class ListeSelectionKey(
    private val key: (ElementReference) -> Any?,
    private val items: List<ElementReference>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or List indexing throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
