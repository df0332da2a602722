/*
 * Loops for as long as the pointer-input coroutine runs, setting the menu flag on each
 * secondary-button press and never clearing it.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed

// Ouvre le menu du jeton à la pression du bouton secondaire (clic droit).
suspend fun AwaitPointerEventScope.watchJetonSecondaryPress(menu: MutableState<Boolean>) {
    while (true) {
        val event = awaitPointerEvent()
        // Only the press event counts, so holding the button opens the menu once.
        if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
            // Consomme les changements de pointeur de ce clic.
            event.changes.forEach { it.consume() }
            menu.value = true
        }
    }
}
