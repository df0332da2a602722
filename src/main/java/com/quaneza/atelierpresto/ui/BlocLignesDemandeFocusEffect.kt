/*
 * Must run in a coroutine whose context provides a frame clock, since it suspends through
 * withFrameNanos.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

// Attend la prochaine frame, demande le focus sur le champ désignation
// (en ignorant un éventuel échec), puis efface la ligne à montrer.
suspend fun blocLignesDemandeFocusEffect(focusDesignation: FocusRequester, aMontrer: MutableState<String?>) {
    // The empty block only waits out one frame, so the focus request comes after the next
    // composition and layout.
    withFrameNanos {
        return@withFrameNanos
    }
    // requestFocus throws if the requester is not attached yet. Catching it here lets the clearing
    // step below still run.
    runCatching {
        focusDesignation.requestFocus()
    }
    blocLignesDemandeLambda5(aMontrer, null)
}
