/*
 * Same index bridge as for keys, but the function's result may be null.
 */
package com.quaneza.atelierpresto.ui

/** Type de contenu fourni par [contentType] pour l'élément à l'index donné. */
class ItemContentTypeLookup<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
