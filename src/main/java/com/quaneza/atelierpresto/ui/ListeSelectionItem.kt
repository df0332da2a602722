/*
 * Draws one row of a selectable list inside a LazyItemScope: the element's label, an optional
 * monitoring pictogram and, for the chosen element, a check mark. A tap hands the element to
 * onSelect, and the highlight moves only when the caller recomposes with the new selection.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.atelierpresto.model.ElementReference

@Composable
internal fun LazyItemScope.ListeSelectionItem(
    items: List<ElementReference>,
    index: Int,
    selection: ElementReference?,
    onSelect: (ElementReference) -> Unit,
) {
    val e = items[index]
    // A null selection highlights nothing, and matching is by id rather than identity, so every
    // element sharing the selected id is highlighted.
    val choisi = if (selection != null) e.id == selection.id else false
    // The clip comes before the background, so the primary fill takes the rounded 8 dp corners.
    val modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
        .background(if (choisi) primary else Color.Transparent)
    // Because clickable is applied before padding, the whole row, padding included, responds to
    // taps.
    Row(
        modifier.clickable { onSelect(e) }.padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A weight of 1 gives the label all remaining width, so a long label is cut to one line
        // with an ellipsis instead of pushing the icons out.
        Text(e.libelle, modifier = Modifier.weight(1f),
             color = if (choisi) Color.White else textDark, fontSize = 13.sp,
             fontWeight = if (choisi) FontWeight.Bold else FontWeight.Medium,
             maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Pictogramme de surveillance, avant la coche de sélection.
        if (e.sousSurveillance) {
            Spacer(Modifier.width(8.dp))
            PictoSurveillance(if (choisi) Color.White else amber)
        }
        if (choisi) {
            Spacer(Modifier.width(8.dp))
            Icon(AppIcons.check, null, Modifier.size(16.dp), Color.White)
        }
    }
}
