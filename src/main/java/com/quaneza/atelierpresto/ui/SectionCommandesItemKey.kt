/*
 * Adapts a per-item key function to lookups by position in the given list.
 */
package com.quaneza.atelierpresto.ui

/** Clé de l'élément à la position `index`. */
class SectionCommandesItemKey<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
