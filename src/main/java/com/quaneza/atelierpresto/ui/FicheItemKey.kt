/*
 * Turns a per-item key function into an index-based one over items; an out-of-range index throws.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.model.CommandeFournisseur

class FicheItemKey(
    private val key: (CommandeFournisseur) -> Any,
    private val items: List<CommandeFournisseur>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
