/*
 * Calls onEditer after 150 ms. Cancelling the coroutine first skips it.
 */
package com.quaneza.atelierpresto.ui

// Attend 150 ms avant de lancer l'édition.
suspend fun jetonEditDelay(onEditer: () -> Unit) {
    kotlinx.coroutines.delay(150)
    onEditer()
}
