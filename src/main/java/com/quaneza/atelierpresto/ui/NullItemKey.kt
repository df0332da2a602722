/*
 * One shared instance that maps any item to null, ignoring the item.
 */
package com.quaneza.atelierpresto.ui

/** Type de contenu par défaut des items : aucun (null). */
object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
