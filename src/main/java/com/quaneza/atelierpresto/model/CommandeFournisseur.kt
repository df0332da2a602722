/*
 * Models a supplier order as immutable data whose total, sort key and editability are computed
 * from its lines, date and status rather than stored. The total prefers the summed lines and falls
 * back to the server figure only when there are none. Editability combines the status with the
 * user's modification right.
 */
package com.quaneza.atelierpresto.model

data class CommandeFournisseur(
    val id: String,
    val numero: Int,
    val fournisseur: String,
    val date: String,
    val redacteur: String,
    val statut: StatutCommandeFournisseur,
    val emailRedacteur: String = "",
    val lignes: List<LigneCommandeFournisseur> = emptyList(),
    val affaire: String = "",
    val affectation: String = "",
    val refFournisseur: String = "",
    val dateLivraison: String = "",
    val observations: String = "",
    val devise: Devise = Devise.EURO,
    val contact: ContactFournisseur = ContactFournisseur(),
    val adresseFournisseur: String = "",
    val adresseLivraison: String = "SOCIETE EXEMPLE",
    val validation: ValidationCommande = ValidationCommande(),
    val journal: List<EvenementCommande> = emptyList(),
    /** Total HT communiqué par le serveur, utilisé quand [lignes] est vide. */
    val totalHtServeur: Double? = null,
    val deviseApi: Long? = null,
    val imputation: String = "",
    val references: ReferencesCommande = ReferencesCommande(),
) {
    /**
     * With no lines and no server total, summing the empty list gives 0.0.
     */
    val totalHt: Double
        get() = if (lignes.isEmpty() && totalHtServeur != null) totalHtServeur
        else lignes.sumOf { it.totalHt }

    /** Date au format YYYYMMDD pour le tri. */
    val dateTri: String get() {
        val p = date.split("/")
        // Reverses a day/month/year string, so "dd/mm/yyyy" becomes "yyyymmdd". Any other number
        // of slash-separated parts yields an empty key.
        return if (p.size == 3) p[2] + p[1] + p[0] else ""
    }

    val modifiable get() = statut == StatutCommandeFournisseur.EN_REDACTION

    /** Modifiable pour cet utilisateur : une commande en lecture seule reste
     *  éditable pour l'utilisateur qui a le droit de modification, sauf si
     *  elle est annulée. */
    fun modifiablePar(utilisateur: Utilisateur?): Boolean =
        modifiable ||
            (utilisateur?.droitModif == true &&
                statut != StatutCommandeFournisseur.ANNULEE)
}
