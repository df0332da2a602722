/*
 * Two reception states, complete or partial, each carrying a French label string.
 */
package com.quaneza.atelierpresto.ui

/** État d'une réception : complète ou partielle. */
enum class EtatReception(val label: String) {
    COMPLETE("Complète"),
    PARTIELLE("Partielle"),
}
