/*
 * Turns one certificate record from the API into a CertifTigeEcrou, filling every missing or
 * unusable field from a base TigeEcrouItem. Fields whose JSON type may vary are held as
 * JsonPrimitive, so both numbers and strings decode. toCertif then trims text, matches ids against
 * enum entries, converts dates and decodes the embedded PDF.
 */
package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.CertifTigeEcrou
import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.model.RepereGenerator
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.TigeEcrouItem
import kotlin.io.encoding.Base64
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

object CcpuApi {

    /* -------------------- Certificats (tiges et écrous) -------------------- */
    @Serializable
    private data class CertifTigeEcrouDto(
        val idCertif: Long,
        val repere: String? = null,
        val numCde: JsonPrimitive? = null,
        val dateCde: String? = null,
        val dateLivraison: String? = null,
        val diametre: JsonPrimitive? = null,
        val quantite: JsonPrimitive? = null,
        val prixUht: JsonPrimitive? = null,
        val nuance: Int? = null,
        val pdfCertif: String? = null, // certificat en base64
        val tigesOuEcrous: Int? = null, // 1 = écrous, 2 = tiges, 3 = tiges + écrous
        val imputation: Int? = null,
        val numBl: JsonPrimitive? = null,
        @SerialName("num_coule") val numCoule: JsonPrimitive? = null,
        val longueur: JsonPrimitive? = null, // renvoyée par l'API
    ) {
        /** Convertit en [CertifTigeEcrou], en complétant les valeurs absentes à partir de [base]. */
        fun toCertif(base: TigeEcrouItem): CertifTigeEcrou {
            // Blank or whitespace-only text counts as missing, so a repere of " " falls back to
            // base.repere.
            val rep = repere?.trim()?.takeIf { it.isNotEmpty() } ?: base.repere
            val cmd = numCde?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() } ?: base.noCommande
            // An empty result from isoToFr triggers the fallback to the base date.
            val dateCmd = isoToFr(dateCde).ifEmpty { base.dateCommande }
            val dateLiv = isoToFr(dateLivraison).ifEmpty { base.dateLivraison }
            // A null imputation, or an id that matches no apiId, keeps base.site.
            val site = SiteImputation.entries.firstOrNull { it.apiId == imputation } ?: base.site
            val nuanceCode = NuanceTigeEcrou.entries.firstOrNull { nuance in it.apiIds } ?: base.nuanceCode
            val diam = diametre?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() } ?: base.diametre
            // doubleOrNull accepts both 12 and "12". toInt then truncates, so 12.7 becomes 12.
            val qte = quantite?.doubleOrNull?.toInt() ?: base.quantite
            // numBl and numCoule have no base fallback: when they are missing, the copy gets an
            // empty string in place of the base value.
            val bl = numBl?.contentOrNull?.trim().orEmpty()
            val coule = numCoule?.contentOrNull?.trim().orEmpty()
            val prixUnit = prixUht?.doubleOrNull ?: base.prixHtUnite
            // An unknown or null code keeps base.type.
            val type = when (tigesOuEcrous) {
                1 -> "ECROUS"
                2 -> "TIGES"
                3 -> "TIGES_ECROUS"
                else -> base.type
            }
            // Longueur : priorité à celle renvoyée par l'API ; à défaut, déduite du repère.
            val long = longueurOrNull(longueur) ?: RepereGenerator.longueurOf(rep)
            // fileName reads the raw repere, not rep. With no repere from the API and idCertif 42,
            // it is Certificat_42.pdf even if base has a repere.
            val item = base.copy(
                repere = rep, noCommande = cmd, dateCommande = dateCmd, dateLivraison = dateLiv,
                site = site, nuanceCode = nuanceCode, diametre = diam, quantite = qte,
                numBl = bl, numCoule = coule, prixHtUnite = prixUnit, type = type,
                longueur = long, fileName = "Certificat_${repere?.trim()?.takeIf { it.isNotEmpty() } ?: idCertif}.pdf",
            )
            // Whitespace such as line breaks is removed before decoding. Invalid base64 gives a
            // null pdf instead of throwing.
            val pdf = pdfCertif?.filterNot { it.isWhitespace() }?.takeIf { it.isNotEmpty() }
                ?.let { runCatching { Base64.decode(it) }.getOrNull() }
            return CertifTigeEcrou(item, pdf)
        }
    }

}
