/*
 * Wraps deverrouiller and its three state holders into a no-argument callback for a UI trigger.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState

private fun deverrouillerAction(
    code: MutableState<String>,
    deverrouille: MutableState<Boolean>,
    erreurCode: MutableState<String>,
) = { deverrouiller(code, deverrouille, erreurCode) }
