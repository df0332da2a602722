/*
 * Turns PDF bytes into a preview image of the first page and stores it in the given state holder.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

import com.quaneza.atelierpresto.renderPdfFirstPage

/** Rend la première page d'un PDF en image, puis publie l'image dans [pageImage]. */
internal suspend fun renderFirstPageImage(
  bytes: ByteArray,
  pageImage: MutableState<ImageBitmap?>
) {
  // pageImage is written only after rendering returns, so a thrown error leaves its previous value
  // in place.
  val image = renderPdfFirstPage(bytes)
  pageImage.value = image
}
