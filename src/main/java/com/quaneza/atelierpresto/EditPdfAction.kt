/*
 * Packages a PDF edit request as a no-argument callback: the constructor captures the sheets,
 * site, selected nuances, open callback and error state, and invoking it hands them to editPdf.
 */
package com.quaneza.atelierpresto

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.ToleCategory
import com.quaneza.atelierpresto.model.ToleItem

internal class EditPdfAction(
    private val toles: List<ToleItem>, private val selectedSite: SiteImputation,
    private val selectedNuances: Set<ToleCategory>,
    private val openPdf: (ByteArray, String) -> Unit,
    private val pdfErrorDelegate: androidx.compose.runtime.MutableState<String?>
) : () -> Unit {
    /**
     * Each call runs editPdf again with the same captured arguments.
     */
    override fun invoke() = editPdf(toles, selectedSite, selectedNuances, openPdf, pdfErrorDelegate)
}
