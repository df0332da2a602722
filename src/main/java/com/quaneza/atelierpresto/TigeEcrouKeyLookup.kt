/*
 * Turns a list index into the key computed for the item at that position; out-of-range indices
 * throw.
 */
package com.quaneza.atelierpresto

class TigeEcrouKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
