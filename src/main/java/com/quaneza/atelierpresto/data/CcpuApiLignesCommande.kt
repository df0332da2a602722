/*
 * Fetches an order's lines with a GET on the order number with surrounding spaces removed, decodes
 * them as LigneCommandeDto, drops lines whose quantity is not above zero or whose designation is
 * blank, then maps the rest to LigneCommande.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.LigneCommande

import io.ktor.client.call.body
import io.ktor.client.request.get

/**
 * Récupère les lignes d'une commande via l'API :
 * `GET /recup_infos_commande/{num_cde}`.
 *
 * Les lignes sans quantité ou sans désignation sont filtrées.
 */
suspend fun CcpuApi.lignesCommande(numCde: String): List<LigneCommande> =
    client.get("$BASE_URL/recup_infos_commande/${numCde.trim()}")
        .body<List<CcpuApi.LigneCommandeDto>>()
        .filter { it.qte > 0 && it.designation.isNotBlank() }
        .map {
            // Text fields are trimmed, qte is converted with toInt(), and both dates go through
            // webDevToFr.
            LigneCommande(
                designation = it.designation.trim(),
                ref = it.ref.trim(),
                quantite = it.qte.toInt(),
                prixHtUnite = it.prixuht,
                noBl = it.numBl.trim(),
                // Conversion des dates WebDev au format français
                dateCommande = webDevToFr(it.dateCommande),
                dateLivraison = webDevToFr(it.dateLivraison),
            )
        }
