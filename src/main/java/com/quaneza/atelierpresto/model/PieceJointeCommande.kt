/*
 * Holds a file attached to a supplier order, with its MIME type and raw bytes. It derives a file
 * name that carries the extension, and a PDF flag, from `extension`.
 */
package com.quaneza.atelierpresto.model

/** Fichier associé à une commande fournisseur. */
class PieceJointeCommande(
    val nom: String,
    val type: String,           // type MIME
    val extension: String,      // extension sans le point (ou "")
    val contenu: ByteArray,     // octets bruts
    /** id de la pièce, ou null. */
    val idPiece: Long? = null
) {
    /** Nom avec extension garantie (ajoute `.<extension>` si le nom ne la tient pas déjà ; « piece » si le nom est vide). */
    val nomFichier: String
        get() {
            val base = nom.ifBlank { "piece" }
            // "devis" with "pdf" gives "devis.pdf", and "Devis.PDF" is kept as is. The suffix is
            // checked on `nom`, so a blank name gives "piece.pdf".
            return if (extension.isBlank() || nom.endsWith(".$extension", true)) base else "$base.$extension"
        }

    /**
     * Case-insensitive, so "PDF" also counts.
     */
    val estPdf: Boolean get() = extension.equals("pdf", true)
}
