/*
 * Read-only editor menu holding a title, an icon and its entries in order.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.ui.graphics.vector.ImageVector

class MenuEditeur(
    val titre: String,
    val icone: ImageVector,
    val entrees: List<EntreeMenuEditeur>
)
