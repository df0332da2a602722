package com.quaneza.atelierpresto.model

// Fiche d'un lot de tige écrou.
data class TigeEcrouItem(
    val id: String,
    val repere: String,
    val noCommande: String,
    val dateCommande: String,
    val dateLivraison: String,
    val site: SiteImputation = SiteImputation.SAINT_ROMAIN,
    val nuance: String,
    val nuanceCode: NuanceTigeEcrou = NuanceTigeEcrou.H2,
    val diametre: String,
    val quantite: Int,
    val noExpeditionBl: String,
    val noCoulee: String,
    val prixHtUnite: Double,
    val type: String = "ECROUS",
    val longueur: String = "",
    val certifFileName: String = "Certificat_NFEN10204_3.1.pdf",
)
