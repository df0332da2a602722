package com.quaneza.atelierpresto.data

import io.ktor.client.call.body
import io.ktor.client.request.get

/** Liste les commandes du fournisseur (visu_liste_commande_du_fournisseur/). */
internal suspend fun fetchCommandesDuFournisseur(idFournisseur: Long): List<CcpuApi.CommandeFournisseurDto> =
    CcpuApi.client.get("${CcpuApi.BASE_URL}/visu_liste_commande_du_fournisseur/$idFournisseur").body()
