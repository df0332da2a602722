/*
 * Draws one product row of a lazy list followed by a divider, writing taps into the shared
 * selection and fiche states.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.quaneza.atelierpresto.model.ProduitFournisseur

@Composable
internal fun LazyItemScope.ProduitsScreenItemContent(
    index: Int,
    items: List<ProduitFournisseur>,
    large: Boolean,
    selection: MutableState<Long?>,
    fiche: MutableState<ProduitFournisseur?>,
) {
    val p = items[index]
    // Odd indexes get the alternate style, so index 3 passes true; a product with id 0 is never
    // shown as selected and never opened.
    LigneProduit(
        p, index % 2 == 1, large,
        p.idProduit != 0L && p.idProduit == selection.value,
        remember(p) { { selection.value = p.idProduit } },
        remember(p) { { if (p.idProduit != 0L) { selection.value = p.idProduit; fiche.value = p } } }
    )
    HorizontalDivider(color = Line)
}
