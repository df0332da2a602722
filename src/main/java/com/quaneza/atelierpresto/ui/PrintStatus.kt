/*
 * Closed set of print-send states: idle, in progress, sent with a count, or failed with a message.
 */
package com.quaneza.atelierpresto.ui

/** État de l'envoi d'impression. */
internal sealed interface PrintStatus {
    data object Idle : PrintStatus
    data object Sending : PrintStatus
    data class Sent(val count: Int) : PrintStatus
    data class Failed(val message: String) : PrintStatus
}
