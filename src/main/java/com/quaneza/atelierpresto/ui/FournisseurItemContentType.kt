/*
 * Turns a per-item Fournisseur content-type function into an index-based lookup; results may be
 * null.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.model.Fournisseur

class FournisseurItemContentType(
    private val contentType: (Fournisseur) -> Any?,
    private val items: List<Fournisseur>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
