/*
 * Returns null for any CommandeFournisseur, so every item shares one content type.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.model.CommandeFournisseur

// Default content type: none.
object FicheItemNoKey : (CommandeFournisseur) -> Nothing? {
    override fun invoke(item: CommandeFournisseur): Nothing? = null
}
