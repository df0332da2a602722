package com.quaneza.atelierpresto.data

/** Exécute l'appel suspendu et renvoie son résultat. */
suspend fun connecterBody(appel: suspend () -> String): String = appel()
