/*
 * Key function for the source list that returns null for every item.
 */
package com.quaneza.atelierpresto.ui

public object SourceListNullKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
