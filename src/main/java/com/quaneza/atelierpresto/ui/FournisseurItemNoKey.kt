/*
 * Returns null for any Fournisseur, so all items share one content type.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.model.Fournisseur

// Default content type: none.
object FournisseurItemNoKey : (Fournisseur) -> Nothing? {
    override fun invoke(item: Fournisseur): Nothing? = null
}
