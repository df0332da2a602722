/*
 * Builds an EtatListe by handing ChargerAffectations to charger within the caller's coroutine
 * scope.
 */
package com.quaneza.atelierpresto.ui

import kotlinx.coroutines.CoroutineScope

internal val ChargerEtatListe: suspend CoroutineScope.() -> EtatListe =
    { charger(ChargerAffectations) }
