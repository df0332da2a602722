/*
 * Content-type lambda for indexed items: reads the item, then always returns null.
 */
package com.quaneza.atelierpresto.ui

internal class ItemsIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
