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

