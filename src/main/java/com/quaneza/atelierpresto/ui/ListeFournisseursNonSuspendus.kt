package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.ElementReference

/** Liste des fournisseurs non suspendus. */
private suspend fun listeFournisseursNonSuspendus(
    recherche: MutableState<String>,
): List<ElementReference> =
    recherche.value
        .let { CcpuApi.listeFournisseurs(it) }
        .filterNot { it.suspendu }
