package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.ElementReference

// Charge la liste des fournisseurs, sans les fournisseurs suspendus.
suspend fun chargerFournisseurs(
    recherche: MutableState<String>,
): List<ElementReference> =
    CcpuApi.listeFournisseurs(recherche.value).filterNot { it.suspendu }
