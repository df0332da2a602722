/*
 * Turns a per-item content-type function into an index-based one over items; results may be null.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.model.CommandeFournisseur

class FicheItemContentType(
    private val contentType: (CommandeFournisseur) -> Any?,
    private val items: List<CommandeFournisseur>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
