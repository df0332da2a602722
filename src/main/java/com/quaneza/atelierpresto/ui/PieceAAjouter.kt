package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.model.ElementReference

/** Brouillon d'une pièce jointe sélectionnée pour l'ajout. [type] et [erreur] sont
 *  facultatifs. */
internal data class PieceAAjouter(
    val cle: Int,
    val nom: String,
    val extension: String,
    val contenu: ByteArray,
    val type: ElementReference? = null,
    val erreur: String? = null,
)
