/*
 * One clickable row of the stock tables (sheets, rods and nuts, the sheet listing): a click selects
 * the row, a double-click opens it. The selected row takes the selection tint, the row under the
 * pointer the hover tint. The cells come from the caller's RowScope lambda and share the width by
 * weight, with the same side padding as TableHeaderRow so the columns line up with the header.
 */
package com.quaneza.atelierpresto

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.ui.TableRowSelected
import com.quaneza.atelierpresto.ui.line
import com.quaneza.atelierpresto.ui.rowHover
import com.quaneza.atelierpresto.ui.surfaceCard

/** Ligne de tableau : clic pour choisir, double-clic pour ouvrir ; survol et sélection teintés. */
@Composable
fun TableRow(selected: Boolean, onClick: () -> Unit, onDoubleClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    val interaction = remember { MutableInteractionSource() }
    val survol by interaction.collectIsHoveredAsState()
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(if (selected) TableRowSelected else if (survol) rowHover else surfaceCard)
                .hoverable(interaction)
                .combinedClickable(onDoubleClick = onDoubleClick, onClick = onClick)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content
        )
        HorizontalDivider(color = line)
    }
}
