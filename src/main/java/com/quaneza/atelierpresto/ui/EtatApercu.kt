/*
 * Models a PDF preview as loading, ready with raw bytes and rendered page images, or failed.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.ui.graphics.ImageBitmap

/** État de chargement d'un aperçu PDF et de ses pages. */
sealed interface EtatApercu {
    data object Chargement : EtatApercu
    /**
     * Plain class rather than data class, so instances compare by reference.
     */
    class Pret(val pdf: ByteArray, val pages: List<ImageBitmap>) : EtatApercu
    data class Erreur(val message: String) : EtatApercu
}
