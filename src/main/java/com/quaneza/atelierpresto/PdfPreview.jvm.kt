/*
 * PDF bytes are rendered with PDFBox on the IO dispatcher into Compose bitmaps, and each page is
 * scaled so its width becomes PDF_PREVIEW_WIDTH pixels. use closes the document after rendering.
 * Any exception while loading or rendering gives null or an empty list, so it never reaches the
 * caller.
 */
package com.quaneza.atelierpresto

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer

suspend fun renderPdfFirstPage(bytes: ByteArray): ImageBitmap? =
    withContext(Dispatchers.IO) {
        try {
            Loader.loadPDF(bytes).use { doc ->
                if (doc.numberOfPages == 0) return@withContext null
                // échelle choisie pour que la page fasse PDF_PREVIEW_WIDTH pixels de large
                val scale = PDF_PREVIEW_WIDTH / doc.getPage(0).mediaBox.width
                // Example: an A4 page 595 points wide gets scale 1200/595 ≈ 2.02, which gives an
                // image of about 1200 by 1698 pixels.
                val image = PDFRenderer(doc)
                    .renderImage(0, scale, ImageType.RGB)
                image.toComposeImageBitmap()
            }
        } catch (e: Exception) {
            null // PDF illisible → pas d'aperçu
        }
    }

suspend fun renderPdfPages(bytes: ByteArray, maxPages: Int = 20): List<ImageBitmap> =
    withContext(Dispatchers.IO) {
        try {
            // Only the first min(pageCount, maxPages) pages are rendered, so a document with no
            // pages, or a maxPages of zero or less, gives an empty list.
            Loader.loadPDF(bytes).use { doc ->
                val renderer = PDFRenderer(doc)
                (0 until minOf(doc.numberOfPages, maxPages)).map { pageIndex ->
                    // chaque page est mise à PDF_PREVIEW_WIDTH pixels de large
                    val scale = PDF_PREVIEW_WIDTH / doc.getPage(pageIndex).mediaBox.width
                    renderer.renderImage(
                        pageIndex, scale, ImageType.RGB
                    ).toComposeImageBitmap()
                }
            }
        } catch (e: Exception) {
            emptyList() // PDF illisible → aucune page
        }
    }
