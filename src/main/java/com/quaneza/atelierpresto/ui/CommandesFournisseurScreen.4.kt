/*
 * Draws a toggle button for showing only the user's own orders, and ranks supplier-name
 * suggestions for a typed query. The button gets its on/off state and compact flag from the caller
 * and reports taps through onClick. It holds no state of its own apart from its color animations.
 * The suggestion function is pure: it compares space-free keys and lists prefix matches before
 * substring matches, capped at max.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** État visuel du bouton : fond animé (plein si actif), texte contrasté, bordure fine. */
@Composable
internal fun BoutonMesCommandes(actif: Boolean, compact: Boolean, onClick: () -> Unit) {
    // Fill and text colors fade when actif changes, but the border color below switches at once.
    val fond = animateColorAsState(if (actif) primary else surfaceCard)
    val texte = animateColorAsState(if (actif) Color.White else textDark)
    val bord = if (actif) primary else line
    Row(
        modifier = Modifier
            .height(42.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(fond.value)
            .border(1.dp, bord, RoundedCornerShape(12.dp))
            .clickable(onClickLabel = "Que mes commandes", onClick = onClick)
            .padding(horizontal = if (compact) 11.dp else 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = AppIcons.user,
            contentDescription = "Que mes commandes",
            tint = texte.value,
            modifier = Modifier.size(18.dp),
        )
        // Compact mode shows only the icon, so the icon's contentDescription is the only label
        // left for accessibility.
        if (!compact) {
            Spacer(Modifier.width(8.dp))
            Text(
                text = "Mes commandes",
                color = texte.value,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}

/**
 * Suggestions "commence par" d'abord, puis "contient", dans l'ordre de la liste
 * d'origine. Ignore espaces et casse des DEUX côtés de la comparaison
 * (une frappe « st pie » matche « STPIE »).
 */
fun suggestionsFournisseurs(
    noms: List<String>,
    saisie: String,
    max: Int = 30,
): List<String> {
    // Clé de comparaison d'un nom de fournisseur, sans espaces
    fun cle(n: String): String = n.replace(" ", "")

    // Spaces are removed inside the query too, so " st pie " becomes "stpie". This lets it match
    // the key "StPierre" of "St Pierre" as a prefix, and "OuestPieces" as a substring.
    val q = saisie.trim().replace(" ", "")
    // A blank query returns nothing, because an empty key would match every name.
    if (q.isEmpty()) return emptyList()
    val debut = noms.filter { cle(it).startsWith(q, ignoreCase = true) }
    val contient = noms.filter {
        // Names already in debut are left out so they appear only once, in the prefix group.
        cle(it).contains(q, ignoreCase = true) && !debut.contains(it)
    }
    // take throws on a negative max, and a max of zero returns an empty list.
    return (debut + contient).take(max)
}
