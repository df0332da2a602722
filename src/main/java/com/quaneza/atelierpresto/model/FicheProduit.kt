/*
 * Holds a product's full details (supplier, classification, optional photo bytes and purchase
 * history) and builds a one-line classification from family and subfamily.
 */
package com.quaneza.atelierpresto.model

/** Renseignements complets d'un produit, rassemblés pour la consultation. */
class FicheProduit(
    val id: Long,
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
    val fournisseur: String,
    val famille: String,
    val sousFamille: String,
    val photo: ByteArray?,
    val historique: List<AchatProduit>
) {
    /** Le classement du produit (famille, puis sous-famille si elle est réelle). */
    val classement: String
        get() {
            val parties = mutableListOf<String>()
            if (famille.isNotBlank()) parties.add(famille)
            // A blank subfamily, or one equal to "Aucune" in any case, is dropped, so famille
            // "Robinetterie" with sousFamille "aucune" gives just "Robinetterie".
            if (sousFamille.isNotBlank() && !sousFamille.equals("Aucune", ignoreCase = true)) {
                parties.add(sousFamille)
            }
            // With famille "A" and sousFamille "B" the result is "A › B"; if both parts are left
            // out, it is an empty string.
            return parties.joinToString(" › ")
        }
}
