/*
 * Turns key-down events in an address field into changes to the typed text and the address list,
 * which are sent through the callbacks while its own copies stay fixed. A result of true means the
 * key was handled.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType

class ChampAdressesKeyHandler(
    private val saisie: String,
    private val onSaisieChange: (String) -> Unit,
    private val adresses: List<String>,
    private val onAdressesChange: (List<String>) -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Only key-down counts, so each press acts once.
        if (e.type != KeyEventType.KeyDown) return false
        return when {
            (e.key == Key.Enter || e.key == Key.NumPadEnter) && saisie.isNotBlank() -> {
                // Blank input is skipped. Whatever valider returns replaces the typed text.
                onSaisieChange(valider(onAdressesChange, adresses, saisie, false)); true
            }
            // Retour arrière sur une saisie vide : la dernière adresse redevient éditable.
            e.key == Key.Backspace && saisie.isEmpty() && adresses.isNotEmpty() -> {
                val dernier = adresses.last()
                onAdressesChange(adresses.dropLast(1))
                onSaisieChange(dernier)
                true
            }
            else -> false
        }
    }
}
