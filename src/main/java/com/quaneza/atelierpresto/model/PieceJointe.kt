package com.quaneza.atelierpresto.model

/** Une pièce jointe : nom de fichier et contenu. */
class PieceJointe(
    val nom: String,            // nom affiché / de fichier
    val contenu: ByteArray,     // octets du fichier
    val bonDeCommande: Boolean = false    // vrai = bon de commande
)
