/*
 * Turns an index into a content type by calling contentType on the entry of items at that index.
 */
package com.quaneza.atelierpresto.ui

public class SourceListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        return contentType(items[p1])
    }
}
