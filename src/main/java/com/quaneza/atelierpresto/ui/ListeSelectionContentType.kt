/*
 * Wraps a per-element content-type function as an index-based lambda, reading elements by position
 * from the captured list.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.model.ElementReference

/** Déclare le « type » de contenu de l'élément à cet index, pour le recyclage
 *  des items similaires par LazyColumn. */
internal class ListeSelectionContentType(
    private val contentType: (ElementReference) -> Any?,
    private val items: List<ElementReference>,
) : (Int) -> Any? {
    /**
     * An index outside items throws from List indexing.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
