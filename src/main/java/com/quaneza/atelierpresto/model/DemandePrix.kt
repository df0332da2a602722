package com.quaneza.atelierpresto.model

/**
 * Une demande de prix adressée à un ou plusieurs fournisseurs.
 */
data class DemandePrix(
    val id: Long? = null,
    val date: String = "",
    val objet: String = "",
    val affaire: String = "",
    val idImputation: Long? = null,
    val dateReponseSouhaitee: String = "",
    val observations: String = "",
    val redacteur: String = "",
    val statut: StatutDemandePrix = StatutDemandePrix.EN_REDACTION,
    val idCommande: Long? = null,
    val lignes: List<LigneDemandePrix> = emptyList(),
    val fournisseurs: List<FournisseurConsulte> = emptyList(),
    val nbFournisseurs: Int = fournisseurs.size,
    /** Nombre de fournisseurs consultés à qui la demande a été envoyée. */
    val nbEnvois: Int = fournisseurs.count { it.envoyee },
) {
    /** Les lignes ne se modifient que tant que la demande est en rédaction. */
    val lignesModifiables: Boolean get() = statut == StatutDemandePrix.EN_REDACTION

    /** Les fournisseurs consultés se modifient tant que la demande n'est pas terminée. */
    val fournisseursModifiables: Boolean get() = !statut.terminee
}
