/*
 * Runs a session check keyed on the current user: a restored session is verified at once, then
 * Session.verifier runs every hour while a user is present.
 */
package com.quaneza.atelierpresto

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.model.Utilisateur
import kotlinx.coroutines.delay

/**
 * Maintient la session de l'utilisateur active.
 * - Vérifie immédiatement si une session a été restaurée.
 * - Puis toutes les heures tant qu'un utilisateur est connecté.
 */
@Composable
fun KeepSessionAlive(utilisateur: Utilisateur?) {
    // Keyed on utilisateur, so a new or null user cancels the running loop and the effect starts
    // over.
    LaunchedEffect(utilisateur) {
        if (utilisateur == null) return@LaunchedEffect
        // 1) Vérifie la session restaurée.
        if (Session.restauree) Session.verifier()
        // 2) Check horaire en arrière-plan (toutes les heures tant qu'un utilisateur est connecté).
        while (true) {
            // 60 × 60 × 1000 = 3,600,000 ms, one hour.
            delay(60L * 60 * 1000)
            Session.verifier()
        }
    }
}
