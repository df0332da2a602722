/*
 * Looks up items[index] and returns the contentType function's result for it; an out-of-range
 * index throws.
 */
package com.quaneza.atelierpresto.ui

class GestionUtilisateursContentType(private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? {
    val item = items[index]
    return contentType.invoke(
        item
    )
  }
}
