/*
 * Maps a list index to a content type with contentType(items[index]); an index out of range
 * throws.
 */
package com.quaneza.atelierpresto.ui

public class QueueCardItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
