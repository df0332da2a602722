/*
 * Turns an index into a key by applying key to the entry of items at that index.
 */
package com.quaneza.atelierpresto.ui

public class SourceListItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
