package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.ElementReference

/** Contacts d'un fournisseur. */
private suspend fun chargerContactsFournisseur(
    f: ElementReference,
): List<ElementReference> = CcpuApi.listeContactsFournisseur(f.id)
