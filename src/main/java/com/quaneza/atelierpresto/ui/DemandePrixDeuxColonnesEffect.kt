/*
 * Forwards the width flag and the two-column state unchanged to demandePrixDialogLambda41.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState

internal fun demandePrixDeuxColonnesEffect(deuxColonnes: MutableState<Boolean>, large: Boolean) = demandePrixDialogLambda41(deuxColonnes, large)
