/*
 * Turns a list index into the content type computed for the item at that position, which may be
 * null.
 */
package com.quaneza.atelierpresto

class TigeEcrouContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
