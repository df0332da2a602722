/*
 * Binds add to the dimension and error states as a no-argument callback.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState

private fun ajouterDimensionAction(newDimension: MutableState<String>, error: MutableState<String?>) = { add(newDimension, error) }
