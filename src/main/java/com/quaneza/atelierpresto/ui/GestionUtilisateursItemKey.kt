/*
 * Looks up items[index] and returns what the key function gives for that item.
 */
package com.quaneza.atelierpresto.ui

class GestionUtilisateursItemKey(private val key: Function1<Any?, Any>, private val
    items: List<Any?>) : Function1<Int, Any> {
  override fun invoke(index: Int): Any {
    val item = items[index]
    return key.invoke(
        item
    )
  }
}
