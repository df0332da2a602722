/*
 * Turns the assignment list into an EtatListe through charger, with a CoroutineScope parameter so
 * it fits async.
 */
package com.quaneza.atelierpresto.ui

import kotlinx.coroutines.CoroutineScope

/** Charge l'état de la liste des affectations. */
internal class ChargerAffectations : suspend (CoroutineScope) -> EtatListe {
        /**
         * The scope is not read, and a fresh lister is built on each call.
         */
        override suspend fun invoke(scope: CoroutineScope): EtatListe = charger(ChargerAffectationsListe())
    }
