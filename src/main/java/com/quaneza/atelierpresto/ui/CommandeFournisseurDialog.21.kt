/*
 * Draws a rounded, focus-aware frame around text-field content and starts a save-and-reload of a
 * supplier order in a coroutine. The frame reads focus and border colour from State, so it
 * recomposes when either changes. The helper acts only on orders whose id starts with "cmd-api-"
 * and passes the work to enregistrerEtRechargerSuite inside the caller's scope.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.CommandeFournisseur
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Cadre arrondi autour du champ de ZoneTexte : fond et bordure plus épaisse quand il a le focus.
@Composable
private fun ZoneTexteFrame(
    focused: State<Boolean>,
    bord: State<Color>,
    content: @Composable () -> Unit,
) {
    // One shape is shared by clip and border so the background and the outline have matching
    // corners.
    val sh = RoundedCornerShape(12.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(sh)
            .background(if (focused.value) surfaceCard else surfaceLight)
            .border(
                width = if (focused.value) 2.dp else 1.dp,
                color = bord.value,
                shape = sh,
            )
            .padding(12.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The content sits inside the 12.dp padding, aligned to the top-left.
        content()
    }
}

/**
 * Commandes API uniquement (id préfixé par "cmd-api-") : lance dans [scope] l'enregistrement
 * puis le rechargement de [c], avec retour dans [message].
 */
fun enregistrerEtRecharger(
    scope: CoroutineScope,
    c: MutableState<CommandeFournisseur>,
    onSave: (CommandeFournisseur) -> Unit,
    message: MutableState<String?>,
) {
    // Any other id returns at once, so nothing is launched and message is left unchanged.
    if (!c.value.id.startsWith("cmd-api-")) return
    // It receives the MutableState holders themselves, so it can update the order and message
    // the caller reads.
    scope.launch(block = EnregistrerRechargerEffet(onSave, c, message))
}
