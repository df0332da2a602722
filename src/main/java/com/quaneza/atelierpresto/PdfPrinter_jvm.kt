/*
 * Loads the PDF bytes with PDFBox on the IO dispatcher and shows the system print dialog. It
 * prints only if the user confirms. The loaded document is closed in every case.
 */
package com.quaneza.atelierpresto

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.awt.print.PrinterJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.pdfbox.Loader
import org.apache.pdfbox.printing.PDFPageable

/**
 * Impression PDF desktop via PDFBox (PrinterJob Java) : boîte de dialogue OS.
 * Renvoie Unit : l'utilisateur peut annuler sans que ce soit une erreur.
 */
@Composable
fun rememberPdfPrinter(): suspend (ByteArray, String) -> Unit = remember<suspend (ByteArray, String) -> Unit> {
    { bytes, fileName ->
        withContext(Dispatchers.IO) {
            Loader.loadPDF(bytes).use { doc ->
                val job = PrinterJob.getPrinterJob()
                // For example, "devis.pdf" gives the job name "devis"; a name without that suffix
                // is kept unchanged.
                job.jobName = fileName.removeSuffix(".pdf")
                job.setPageable(PDFPageable(doc))
                // printDialog returns false on cancel, so nothing is printed and no error is
                // thrown.
                if (job.printDialog()) {
                    job.print()
                }
            }
        }
    }
}
