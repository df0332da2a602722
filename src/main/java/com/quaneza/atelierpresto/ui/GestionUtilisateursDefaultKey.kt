/*
 * Maps every list item to null, whatever the item is.
 */
package com.quaneza.atelierpresto.ui

// Aucun type de contenu par défaut pour les éléments de la liste
object GestionUtilisateursDefaultKey : Function1<Any?, Any?> {
  override fun invoke(item: Any?): Any? = null
}
