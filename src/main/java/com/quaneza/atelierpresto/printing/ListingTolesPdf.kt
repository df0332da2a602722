/*
 * Builds the stock listing PDF from a list of sheets. groups keeps only the sheets on one site, in
 * a checked nuance and not out of stock, and returns them in the enum's order. build lays the
 * document out twice with the same layout code: the first pass only counts pages, and the second
 * draws them knowing the total. Inside layout, a shared y cursor and pageNo are advanced by the
 * local helpers newPage, section, tableHeader and footer, which must run in that order.
 */
package com.quaneza.atelierpresto.printing

import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.ToleCategory
import com.quaneza.atelierpresto.model.ToleItem

/**
 * Listing de stock : les tôles en stock de l'emplacement imputé, regroupées
 * par nuance cochée et triées par épaisseur puis par repère.
 */
object ListingTolesPdf {

    private const val MARGIN = 32f
    private const val ROW_H = 13f
    private const val HEADER_H = 16f
    private const val SECTION_H = 22f
    private const val FONT = 8.5f
    private const val INK = 0x0B1B3F
    private const val MUTED = 0x6B7790
    private const val LINE = 0xDCE2EC
    private const val ZEBRA = 0xF4F6FA
    private const val HEAD_BG = 0xE8EDF6

    /** Colonne du tableau : titre, largeur, alignement à droite et valeur affichée. */
    private class Col(val title: String, val width: Float, val right: Boolean = false, val value: (ToleItem) -> String)

    /**
     * Columns are placed left to right from MARGIN, each starting where the previous one ends.
     * Their widths add up to 526 points.
     */
    private val COLUMNS = listOf(
        Col("Repère", 84f) { it.repere },
        Col("Ép. (mm)", 40f, right = true) { if (it.epaisseur > 0) it.epaisseur.toString() else "" },
        Col("N° de coulée", 94f) { it.noCoulee },
        Col("N° d'ordre", 110f) { it.noOrdre },
        Col("N° cde", 58f) { it.noCommande },
        Col("Commandée", 70f) { it.dateCommande },
        Col("Livrée", 70f) { it.dateLivraison },
    )

    /** Les tôles à imprimer, regroupées par nuance cochée, ordre de l'app. */
    fun groups(
        toles: List<ToleItem>,
        site: SiteImputation,
        nuances: Set<ToleCategory>,
    ): List<Pair<ToleCategory, List<ToleItem>>> = ToleCategory.entries
        .filter { it in nuances }
        .map { nuance ->
            nuance to toles
                .filter { it.site == site && it.nuance == nuance && !it.isHorsStock }
                .sortedWith(compareBy({ it.epaisseur }, { it.repere.length }, { it.repere }))
        }
        .filter { it.second.isNotEmpty() }

    fun build(
        toles: List<ToleItem>,
        site: SiteImputation,
        nuances: Set<ToleCategory>,
        editedOn: Pair<String, String>,
    ): ByteArray {
        // Within a nuance, sheets are sorted by thickness, then by mark length, then by mark text.
        // This puts "9" before "10", because the shorter mark comes first.
        val groups = groups(toles, site, nuances)
        // Pagination en deux passes : on écrit la même mise en page une première
        // fois sans dessiner pour compter les pages.
        val total = layout(null, groups, site, editedOn, 0)
        val pdf = SimplePdf()
        // The second pass draws for real and passes the counted total so that every footer can
        // show it.
        layout(pdf, groups, site, editedOn, total)
        return pdf.build()
    }

    /**
     * Mise en page unique utilisée à la fois pour mesurer (pdf = null) et pour
     * dessiner, si bien que le « Page x / n » correspond toujours au fichier.
     */
    private fun layout(
        pdf: SimplePdf?,
        groups: List<Pair<ToleCategory, List<ToleItem>>>,
        site: SiteImputation,
        editedOn: Pair<String, String>,
        totalPages: Int,
    ): Int {
        // When measuring, a throwaway SimplePdf only supplies the page dimensions, and nothing is
        // drawn on it.
        val measure = pdf ?: SimplePdf()
        val width = measure.pageWidth - 2 * MARGIN
        // Rows stop 18 points above the bottom margin, which leaves room for the footer rule and
        // text.
        val bottom = measure.pageHeight - MARGIN - 18f
        val count = groups.sumOf { it.second.size }
        var pageNo = 0
        var y = 0f

        fun footer() {
            // In the measuring pass there is no pdf, so nothing is drawn.
            pdf ?: return
            val fy = pdf.pageHeight - MARGIN + 4f
            pdf.line(MARGIN, fy - 10f, MARGIN + width, fy - 10f, LINE)
            pdf.text(MARGIN, fy, "Forge Démo · Société Exemple · édité le ${editedOn.first} à ${editedOn.second}", 7.5f, color = MUTED)
            pdf.text(MARGIN + width, fy, "Page $pageNo / $totalPages", 7.5f, color = MUTED, align = 1)
        }

        fun newPage() {
            // The footer of the previous page is written before pageNo increments, so it shows
            // that page's number. The very first call has no previous page, so it skips the
            // footer.
            if (pageNo > 0) footer()
            pageNo++
            pdf?.newPage()
            y = MARGIN
            // The first page gets the full title block, which takes 46 points. Later pages only
            // get a 20-point running header.
            if (pageNo == 1) {
                pdf?.text(MARGIN, y + 16f, "Listing des tôles en stock", 18f, bold = true, color = INK)
                pdf?.text(MARGIN + width, y + 16f, site.label, 13f, bold = true, color = INK, align = 1)
                // The summary lists one "label : count" entry for each group. When there are no
                // groups, the list part reads "aucune".
                pdf?.text(
                    MARGIN, y + 32f,
                    "$count tôle${if (count > 1) "s" else ""} en stock · " +
                        groups.joinToString(" · ") { "${it.first.label} : ${it.second.size}" }.ifEmpty { "aucune" },
                    9f, color = MUTED,
                )
                y += 46f
            } else {
                pdf?.text(MARGIN, y + 10f, "Listing des tôles en stock · ${site.label}", 9f, bold = true, color = MUTED)
                y += 20f
            }
        }

        fun tableHeader() {
            pdf?.fillRect(MARGIN, y, width, HEADER_H, HEAD_BG)
            var x = MARGIN
            // Right-aligned titles are anchored 6 points inside the column's right edge, and the
            // others 5 points inside its left edge.
            COLUMNS.forEach { c ->
                pdf?.text(
                    if (c.right) x + c.width - 6f else x + 5f, y + 11f, c.title,
                    7.5f, bold = true, color = INK,
                    align = if (c.right) 1 else 0,
                )
                x += c.width
            }
            y += HEADER_H
        }

        // A section uses 6 + 22 + 16 = 44 points, counting the gap, the band and the table header.
        // When cont is true, "(suite)" is added to the label, and size is always the group's full
        // count.
        fun section(nuance: ToleCategory, size: Int, cont: Boolean) {
            y += 6f
            pdf?.fillRect(MARGIN, y + 4f, 3f, 14f, nuance.colorHex.toInt() and 0xFFFFFF)
            pdf?.text(MARGIN + 9f, y + 15f, nuance.label + if (cont) " (suite)" else "", 11f, bold = true, color = INK)
            pdf?.text(
                MARGIN + width, y + 15f, "$size tôle${if (size > 1) "s" else ""}",
                9f, color = MUTED, align = 1,
            )
            y += SECTION_H
            tableHeader()
        }

        newPage()
        // An empty selection still produces one page, which carries the message and a footer.
        if (groups.isEmpty()) {
            pdf?.text(MARGIN, y + 20f, "Aucune tôle en stock pour cette sélection.", 10f, color = MUTED)
        }
        groups.forEach { (nuance, items) ->
            // Si l'en-tête de nuance et les premières lignes ne tiennent plus,
            // on saute de page avant de les poser.
            val fits = y + 6f + SECTION_H + HEADER_H + 39f <= bottom
            // A new section needs 44 points plus 39 points for three 13-point rows, 83 in all.
            // Otherwise it would start at the bottom of a page.
            if (!fits) newPage()
            section(nuance, items.size, false)
            items.forEachIndexed { i, tole ->
                if (y + ROW_H > bottom) {
                    newPage()
                    // When a group overflows, its heading and column titles are repeated on the
                    // next page.
                    section(nuance, items.size, true)
                }
                pdf?.let {
                    // The index runs over the whole group, so the stripe pattern does not restart
                    // after a page break.
                    if (i % 2 == 1) it.fillRect(MARGIN, y, width, ROW_H, ZEBRA)
                    var x = MARGIN
                    COLUMNS.forEachIndexed { ci, c ->
                        val value = c.value(tole)
                        // Each value goes through fit against the column width minus 10 points of
                        // padding. The first column is bold.
                        it.text(
                            if (c.right) x + c.width - 6f else x + 5f, y + 9.3f,
                            it.fit(value, c.width - 10f, FONT, ci == 0), FONT, bold = ci == 0, color = INK,
                            align = if (c.right) 1 else 0,
                        )
                        x += c.width
                    }
                }
                y += ROW_H
            }
            // A rule closes each group under its last row.
            pdf?.line(MARGIN, y, MARGIN + width, y, LINE)
        }
        // newPage only writes footers for earlier pages, so the last page gets its footer here.
        footer()
        // In the measuring pass, this count becomes the total used by the drawing pass.
        return pageNo
    }
}
