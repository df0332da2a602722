/*
 * Turns a key function that takes the index and the item into a lambda that takes only the index.
 */
package com.quaneza.atelierpresto.ui

/** Clé d'un élément d'`itemsIndexed` : `key(index, items[index])`. */
internal class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
