/*
 * Turns the imputation list into an EtatListe through charger, with a CoroutineScope parameter so
 * it fits async.
 */
package com.quaneza.atelierpresto.ui

import kotlinx.coroutines.CoroutineScope

/** Charge l'état de la liste des imputations. */
internal class ChargerImputations : suspend (CoroutineScope) -> EtatListe {
        /**
         * The scope is not read, and a fresh lister is built on each call.
         */
        override suspend fun invoke(scope: CoroutineScope): EtatListe = charger(ChargerImputationsListe())
    }
