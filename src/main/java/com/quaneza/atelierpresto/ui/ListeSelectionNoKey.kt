package com.quaneza.atelierpresto.ui

/** Valeur par défaut : renvoie null quel que soit l'élément. */
internal object ListeSelectionNoKey : (Any?) -> Any? { override fun invoke(it: Any?): Any? = null }
