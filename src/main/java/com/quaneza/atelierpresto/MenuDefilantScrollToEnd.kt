/*
 * Animates the held scroll state to its end, suspending until the animation finishes.
 */
package com.quaneza.atelierpresto

import androidx.compose.foundation.ScrollState

internal class MenuDefilantScrollToEnd(private val defilement: ScrollState) {
    suspend fun scroll() {
        defilement.animateScrollTo(defilement.maxValue)
    }
}
