package com.quaneza.atelierpresto

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Largeur de rendu d'une page PDF en pixels.
 */
const val PDF_PREVIEW_WIDTH = 1200

/**
 * Nombre maximal de pages rendues dans les aperçus.
 */
const val PDF_APERCU_PAGES_MAX = 20

/**
 * Rendu de la 1re page d'un PDF (octets) en image bitmap, pour l'aperçu.
 *
 * Renvoie `null` si le rendu échoue.
 */
expect suspend fun renderPdfFirstPage(bytes: ByteArray): ImageBitmap?

/**
 * Rendu des pages d'un PDF en images scrollables, borné à [maxPages].
 * Renvoie une liste vide si le rendu échoue.
 */
expect suspend fun renderPdfPages(bytes: ByteArray, maxPages: Int = 20): List<ImageBitmap>
