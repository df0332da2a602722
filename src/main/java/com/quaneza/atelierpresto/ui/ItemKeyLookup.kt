/*
 * Bridges a per-item key function to index-based lookup; items[index] throws when out of range.
 */
package com.quaneza.atelierpresto.ui

/** Clé fournie par la fonction [key] pour l'élément à l'index donné. */
class ItemKeyLookup<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
