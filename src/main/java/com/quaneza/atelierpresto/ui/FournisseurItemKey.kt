/*
 * Turns a per-item Fournisseur key function into an index-based lookup over items.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.model.Fournisseur

class FournisseurItemKey(
    private val key: (Fournisseur) -> Any,
    private val items: List<Fournisseur>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
