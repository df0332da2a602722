/*
 * Suspend block that waits one frame, scrolls the requested row into view, focuses its designation
 * field and then clears the pending-row label; the order matters so the row is laid out before
 * being shown and focused.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

/**
 * Effet qui, une frame plus tard, demande l'affichage de la ligne dans le
 * scroll via [montrer], puis y place le focus avec [focusDesignation].
 * L'étiquette [aMontrer] est ensuite effacée.
 */
internal class BlocLignesEffet(
    private val montrer: BringIntoViewRequester,
    private val focusDesignation: FocusRequester,
    private val aMontrer: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Waiting for the next frame lets the newly composed row get its layout before
        // bringIntoView uses it.
        withFrameNanos { }
        montrer.bringIntoView()
        // requestFocus throws when the requester is not attached yet; runCatching swallows that so
        // the label below is still cleared.
        runCatching { focusDesignation.requestFocus() }
        aMontrer.value = null
    }
}
