/*
 * Defines the JSON shapes of a price request record and a purchasable product record for
 * kotlinx.serialization. The request class gives every field a default, so absent keys decode to
 * zero, empty text, null or an empty list, and SerialName maps its snake_case keys. The product
 * class has no defaults, so a record missing any key fails to decode.
 */
package com.quaneza.atelierpresto.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both data classes are private, so only code inside this object can build or decode them.
 */
object CcpuApi {
  /**
   * Fiche complète d'une demande de prix.
   */
  @Serializable
  private data class FicheDemandePrixDto(
    @SerialName("iddemande") val idDemande: Long = 0L,
    @SerialName("date_demande") val dateDemande: String = "",
    val objet: String = "",
    val affaire: String = "",
    @SerialName("idimputation") val idImputation: Long? = null,
    @SerialName("date_reponse_souhaitee") val dateReponseSouhaitee: String = "",
    val observations: String = "",
    val redacteur: String = "",
    val statut: String = "",
    @SerialName("idcommande") val idCommande: Long? = null,
    val lignes: List<LigneDemandePrixDto> = emptyList(),
    val fournisseurs: List<FournisseurConsulteDto> = emptyList(),
  )

  /**
   * Fiche complète d'un produit achetable, avec son historique d'achats.
   * La photo arrive en base64.
   */
  @Serializable
  private data class FicheProduitDto(
    val reference: String,
    val libelle: String,
    val description: String,
    val prixAchatHt: Double,
    val poidsKg: Double,
    val gencode: String,
    val codeBarre: String,
    val plusAuCatalogue: Boolean,
    val saisiPar: String,
    val saisiLe: String,
    val idFournisseur: Long,
    val nomFournisseur: String,
    val famille: String,
    val sousFamille: String,
    val photoBase64: String,
    val historique: List<AchatProduitDto>,
  )

}
