/*
 * Fetches one supplier's contacts by its id, keeps only those where estActif() is true, and turns
 * each into an ElementReference built from its idcontact and nomAvecCivilite.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.ElementReference
import io.ktor.client.call.body
import io.ktor.client.request.get

internal suspend fun listeContactsFournisseurBody(idFournisseur: Long): List<ElementReference> =
    CcpuApi.client.get("${CcpuApi.BASE_URL}/liste_contact_fournisseurs/$idFournisseur")
        .body<List<CcpuApi.ContactListeDto>>()
        .filter { it.estActif() }
        .map { ElementReference(it.idcontact, it.toContact().nomAvecCivilite) }
