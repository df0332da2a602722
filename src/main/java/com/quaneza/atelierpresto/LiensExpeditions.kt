/*
 * Holds a Compose-observable flag that is raised when a geodisexpress link arrives and lowered
 * once the Expéditions screen handles it.
 */
package com.quaneza.atelierpresto

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Lien `geodisexpress:` reçu par l'application : signalé ici et consommé par
 * l'écran Expéditions.
 */
object LiensExpeditions {
    /** Schéma du lien. */
    const val SCHEMA = "geodisexpress"

    /** Un lien attend l'ouverture de l'écran Expéditions. */
    var enAttente by mutableStateOf(false)
        /**
         * Only demander and traitee change the flag, so several links that arrive before handling
         * collapse into one pending request.
         */
        private set

    /** Signale qu'un lien vient d'arriver. */
    fun demander() { enAttente = true }

    /** Écran Expéditions servi : retombée de la demande. */
    fun traitee() { enAttente = false }

    /** Un argument désigne-t-il le lien ? */
    fun estLien(argument: String): Boolean =
        argument.startsWith("$SCHEMA:", ignoreCase = true)
}
