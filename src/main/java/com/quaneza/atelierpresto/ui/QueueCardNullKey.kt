/*
 * Key function that returns null for whatever item it is given.
 */
package com.quaneza.atelierpresto.ui

public object QueueCardNullKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
