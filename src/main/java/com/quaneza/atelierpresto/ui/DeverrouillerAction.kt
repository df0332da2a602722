/*
 * Wraps deverrouiller and its three state holders into a no-argument callback for a UI trigger.
 * deverrouiller shows the Google identifiers of the Gmail card only for the security code
 * GoogleConfig.CODE_SECURITE; any other code leaves them hidden and shows an error.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.GoogleConfig

internal fun deverrouillerAction(
    code: MutableState<String>,
    deverrouille: MutableState<Boolean>,
    erreurCode: MutableState<String?>,
) = { deverrouiller(code, deverrouille, erreurCode) }

internal fun deverrouiller(code: MutableState<String>, deverrouille: MutableState<Boolean>, erreurCode: MutableState<String?>) {
    if (code.value == GoogleConfig.CODE_SECURITE) {
        deverrouille.value = true
        code.value = ""
        erreurCode.value = null
    } else {
        erreurCode.value = "Code invalide"
    }
}
