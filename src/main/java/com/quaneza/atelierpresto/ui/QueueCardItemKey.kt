/*
 * Maps a list index to a key by applying key to the item at that index.
 */
package com.quaneza.atelierpresto.ui

public class QueueCardItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return key(items[p1])
    }
}
