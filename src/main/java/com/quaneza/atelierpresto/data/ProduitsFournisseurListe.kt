/*
 * Fetches supplier catalogue rows by posting a caller-built JSON string to
 * liste_produits_fournisseur and decoding the reply.
 */
package com.quaneza.atelierpresto.data

import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/** Liste des **lignes catalogue fournisseur** pour `liste_produits_fournisseur` */
internal suspend fun produitsFournisseurListe(payload: String): List<CcpuApi.ProduitFournisseurDto> {
    val urlString = "${CcpuApi.BASE_URL}/liste_produits_fournisseur"
    val response = CcpuApi.client.post(urlString) {
        contentType(ContentType.Application.Json)
        setBody(payload)
    }
    // The declared return type drives body(), which decodes the reply into a list of
    // ProduitFournisseurDto.
    return response.body()
}
