/*
 * Wraps the login step as a () -> Unit that forwards the scope and the state holders themselves to
 * connecter, so it reads their current values when invoked.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class ConnecterAction(
    private val scope: CoroutineScope,
    private val enCours: MutableState<Boolean>,
    private val login: MutableState<String>,
    private val motDePasse: MutableState<String>,
    private val erreur: MutableState<String>,
    private val resterConnecte: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        connecter(scope, enCours, login, motDePasse, erreur, resterConnecte)
    }
}
