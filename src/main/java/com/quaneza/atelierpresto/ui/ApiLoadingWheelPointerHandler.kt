/*
 * Marks every pointer change consumed as it arrives, so other handlers see each event as already
 * handled; the loop ends only when the pointer input coroutine is cancelled.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Consomme tous les événements de pointeur reçus. */
internal object ApiLoadingWheelPointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            while (true) {
                awaitPointerEvent().changes.forEach { it.consume() }
            }
        }
    }
}
