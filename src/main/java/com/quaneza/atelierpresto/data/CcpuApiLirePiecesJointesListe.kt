package com.quaneza.atelierpresto.data

import io.ktor.client.call.body
import io.ktor.client.request.get

/** Lit la liste des pièces jointes d'une commande à l'adresse `chemin` de l'API. */
internal suspend fun CcpuApi.lirePiecesJointesListe(chemin: String): List<CcpuApi.PieceJointeCommandeDto> =
    client.get("$BASE_URL/$chemin").body<List<CcpuApi.PieceJointeCommandeDto>>()
