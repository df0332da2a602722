/*
 * Fetches one order's delivery notes by id, and body() decodes the reply into a list of
 * BonLivraisonDto.
 */
package com.quaneza.atelierpresto.data

import io.ktor.client.call.body
import io.ktor.client.request.get

internal suspend fun bonsLivraisonCommandeListe(idCommande: Int): List<CcpuApi.BonLivraisonDto> =
    CcpuApi.client.get("${CcpuApi.BASE_URL}/liste_bon_livraison_commande/$idCommande").body()
