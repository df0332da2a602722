/*
 * Lists conformity states, each paired with a French label text.
 */
package com.quaneza.atelierpresto.model

enum class ConformityStatus(val label: String) {
    CONFORME("Conforme"),
    EN_ATTENTE("En attente de validation"),
    NON_CONFORME("Non conforme"),
}
