/*
 * Produces each new row through nouvelleLigne, with every call sharing one
 * compteurLignes state.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.model.LigneDemandePrix

internal class DemandePrixNouvelleLigneAction(val compteurLignes: MutableState<Int>) : () -> LigneDemandePrix {
    override fun invoke() = nouvelleLigne(compteurLignes)
}
