package com.quaneza.atelierpresto.ui

/** Référence de fonction vers [typeLabel]. */
internal data object TypeLabelRef : (String) -> String by ::typeLabel
