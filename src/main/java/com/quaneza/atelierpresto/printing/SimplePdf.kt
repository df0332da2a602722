/*
 * Builds a multi-page PDF 1.4 file in memory from simple drawing calls. Callers must call
 * newPage() before text, fillRect or line. Each of these appends content-stream operators to the
 * current page's buffer, flipping y from a top-left origin to PDF's bottom-left one. textWidth and
 * fit estimate Helvetica widths so text can be right-aligned or truncated. build() writes the
 * catalog, page tree, two fonts and a page/content object pair per page, then a byte-offset xref
 * table and trailer, encoding each stream with winAnsi to match the fonts.
 */
package com.quaneza.atelierpresto.printing

import kotlin.math.round

/**
 * Micro-générateur PDF (opérateurs vectoriels, Helvetica + WinAnsi Latin-1).
 * Coordonnées exprimées en points avec origine en haut-gauche (convertie
 * en bas-gauche PDF à l'émission). Multi-pages, aucune dépendance.
 *
 * Couleurs : entiers 0xRRGGBB.
 */
class SimplePdf(
    val pageWidth: Float = 595.28f,   // A4
    val pageHeight: Float = 841.89f
) {
    /**
     * Content streams in page order; cur is always the last one added and is what every drawing
     * call writes to.
     */
    private val pages = mutableListOf<StringBuilder>()
    private var cur: StringBuilder? = null

    /**
     * Fails with IllegalStateException when no page has been started.
     */
    private fun page(): StringBuilder = cur ?: error("newPage() d'abord")

    /** Nouvelle page (vierge). */
    fun newPage() { cur = StringBuilder().also { pages.add(it) } }

    /**
     * Texte. (x,y) = baseline du texte en pts depuis le HAUT.
     * align 1 = aligné à droite sur x, toute autre valeur = à gauche.
     */
    fun text(
        x: Float, y: Float, value: String, size: Float,
        bold: Boolean = false, color: Int = 0x000000, align: Int = 0
    ) {
        if (value.isEmpty()) return
        // Right alignment starts the text at x minus its estimated width, e.g. x=500 with width 40
        // starts at 460.
        val left = if (align == 1) x - textWidth(value, size, bold) else x
        // Baseline flip: y=100 on A4 gives 741.89.
        val py = pageHeight - y
        val c = color(color)
        page().append("BT ").append(c).append(" rg ")
            .append("/").append(if (bold) "F2" else "F1").append(' ')
            .append(num(size)).append(" Tf ")
            .append(num(left)).append(' ').append(num(py)).append(" Td ")
            .append('(').append(esc(value)).append(") Tj ET\n")
    }

    /** Rectangle plein (x,y depuis le haut). */
    fun fillRect(x: Float, y: Float, w: Float, h: Float, rgb: Int) {
        // A PDF rectangle is anchored at its bottom-left corner, so h is subtracted as well: y=10,
        // h=20 gives 811.89.
        val py = pageHeight - y - h
        page().append(color(rgb)).append(" rg ")
            .append(num(x)).append(' ').append(num(py)).append(' ')
            .append(num(w)).append(' ').append(num(h)).append(" re f\n")
    }

    /** Ligne (coordonnées depuis le haut). */
    fun line(x1: Float, y1: Float, x2: Float, y2: Float, rgb: Int, width: Float = 0.5f) {
        val c = color(rgb)
        // Uppercase RG sets the stroke colour, whereas text and rectangles use the lowercase fill
        // operator rg.
        page().append(c).append(" RG ").append(num(width)).append(" w ")
            .append(num(x1)).append(' ').append(num(pageHeight - y1)).append(" m ")
            .append(num(x2)).append(' ').append(num(pageHeight - y2)).append(" l S\n")
    }

    /** Largeur (en points) d'un texte rendu en Helvetica à [size]. */
    fun textWidth(value: String, size: Float, bold: Boolean = false): Float {
        var u = 0
        for (ch in value) u += helveticaWidth(ch)
        // Helvetica-Bold est ~6% plus large que Helvetica.
        val factor = if (bold) 1.06f else 1f
        // Widths are in thousandths of the font size: "Ab" is 667+556=1223 units, so 12.23 pt at
        // size 10 and about 12.96 pt when bold.
        return u * size / 1000f * factor
    }

    /** Tronque avec … pour tenir dans [maxWidth] pts. */
    fun fit(value: String, maxWidth: Float, size: Float, bold: Boolean = false): String {
        if (textWidth(value, size, bold) <= maxWidth) return value
        var out = value
        // Drops one character at a time and measures again with the ellipsis attached; if nothing
        // fits, only "…" is returned even when it is wider than maxWidth.
        while (out.isNotEmpty() && textWidth("$out…", size, bold) > maxWidth) {
            out = out.dropLast(1)
        }
        // Trailing spaces are removed so the ellipsis follows a visible character.
        return out.trimEnd() + "…"
    }

    fun build(): ByteArray {
        val out = ByteBuilder()
        val offsets = mutableListOf<Int>()
        // ascii() keeps the low byte of each char, so each of the four accented marker characters
        // becomes a single byte above 127.
        out.ascii("%PDF-1.4\n%âãÏÓ\n")

        // Objets : 1 Catalog, 2 Pages, 3 Font F1, 4 Font F2, puis (page + contenu).
        fun obj(body: ByteArray) {
            // The offset is taken before "N 0 obj" is written so the xref points at it; the object
            // number is the new list size, so call order fixes every id.
            offsets.add(out.size)
            out.ascii("${offsets.size} 0 obj\n").bytes(body).ascii("\nendobj\n")
        }

        // Page i is object 5+2i and its content stream is 6+2i (page 0 → 5 and 6), matching the
        // obj() call order below.
        val pageObjIds = pages.mapIndexed { i, _ -> 5 + i * 2 }

        obj("<< /Type /Catalog /Pages 2 0 R >>".encodeToByteArray())
        obj("<< /Type /Pages /Kids [${pageObjIds.joinToString(" ") { "$it 0 R" }}] /Count ${pages.size} >>".encodeToByteArray())
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>".encodeToByteArray())
        obj("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>".encodeToByteArray())
        pages.forEachIndexed { i, content ->
            val cText = winAnsi(content.toString())
            val pageId = pageObjIds[i]
            obj(("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${num(pageWidth)} ${num(pageHeight)}] " +
                    "/Resources << /Font << /F1 3 0 R /F2 4 0 R >> >> " +
                    "/Contents ${pageId + 1} 0 R >>").encodeToByteArray())
            // Length is the encoded byte count, which winAnsi keeps equal to the character count.
            obj(ByteBuilder().ascii("<< /Length ${cText.size} >>\nstream\n")
                .bytes(cText).ascii("\nendstream").toByteArray())
        }

        val xref = out.size
        // Entry 0 is the free-list head, so the count is objects+1; two pages give 8 entries.
        out.ascii("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        // Each entry is exactly 20 bytes: ten offset digits, a space, the generation number, a
        // space, the type, a space and a newline.
        for (o in offsets) out.ascii(o.toString().padStart(10, '0') + " 00000 n \n")
        out.ascii("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }

    // --- utilitaires ---

    private fun color(rgb: Int): String {
        // Each channel becomes 0..1, e.g. 0xFF8000 gives "1 0.5 0".
        val r = ((rgb shr 16) and 0xFF) / 255f
        val g = ((rgb shr 8) and 0xFF) / 255f
        val b = (rgb and 0xFF) / 255f
        return "${num(r)} ${num(g)} ${num(b)}"
    }

    private fun num(v: Float): String {
        // Rounds to two decimals; whole results drop the fraction, so 12.0 prints as "12".
        val r = round(v * 100f) / 100f
        return if (r == r.toLong().toFloat()) r.toLong().toString() else r.toString()
    }

    private fun esc(s: String): String {
        val sb = StringBuilder()
        for (c in s) {
            when (c) {
                '(', ')', '\\' -> sb.append('\\').append(c)
                '\n', '\r', '\t' -> sb.append(' ')
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    private class ByteBuilder {
        private var buf = ByteArray(4096)
        var size = 0
            private set
        fun bytes(b: ByteArray): ByteBuilder {
            ensure(b.size); b.copyInto(buf, size); size += b.size
            return this
        }
        fun ascii(s: String): ByteBuilder = bytes(s.map { it.code.toByte() }.toByteArray())
        private fun ensure(add: Int) {
            // Grows by doubling, or to the exact need when one addition is larger.
            if (size + add > buf.size) buf = buf.copyOf(maxOf(buf.size * 2, size + add))
        }
        fun toByteArray(): ByteArray = buf.copyOf(size)
    }

    companion object {
        /** Largeurs Helvetica (unités /1000) pour 32..126. */
        private val ASCII_WIDTHS = intArrayOf(
            278, 278, 355, 556, 556, 889, 667, 191, 333, 333, 389, 584, 278, 333, 278, 278,
            556, 556, 556, 556, 556, 556, 556, 556, 556, 556, 278, 278, 584, 584, 584, 556,
            1015, 667, 667, 722, 722, 667, 611, 778, 722, 278, 500, 667, 556, 833, 722, 778,
            667, 778, 722, 667, 611, 722, 667, 944, 667, 667, 611, 278, 278, 278, 469, 556,
            333, 556, 556, 500, 556, 556, 278, 556, 556, 222, 222, 500, 222, 833, 556, 556,
            556, 556, 333, 500, 278, 556, 500, 722, 500, 500, 500, 334, 260, 334, 584
        )

        private fun helveticaWidth(c: Char): Int {
            // Accented letters are measured as their base letter.
            val mapped = when (c) {
                in 'à'..'å' -> 'a'; 'ç' -> 'c'; in 'è'..'ë' -> 'e'; in 'ì'..'ï' -> 'i'
                in 'ò'..'ö' -> 'o'; 'ù', 'ú', 'û', 'ü' -> 'u'
                in 'À'..'Å' -> 'A'; 'Ç' -> 'C'; in 'È'..'Ë' -> 'E'; in 'Ì'..'Ï' -> 'I'
                in 'Ò'..'Ö' -> 'O'; in 'Ù'..'Ü' -> 'U'
                else -> c
            }
            if (mapped.code in 32..126) return ASCII_WIDTHS[mapped.code - 32]
            // Characters outside 32..126 get fixed widths, defaulting to 556.
            return when (c) {
                '…' -> 1000; '–' -> 556; '—' -> 1000
                '·' -> 278; else -> 556
            }
        }

        /** WinAnsiEncoding : Latin-1 + œ, …, –, etc. Hors table → '?'. */
        fun winAnsi(s: String): ByteArray {
            // One output byte per UTF-16 char, so indices stay aligned.
            val out = ByteArray(s.length)
            for (i in s.indices) {
                val c = s[i]
                // ASCII and the Latin-1 range pass through unchanged; listed typographic
                // characters map into the 0x80–0x9F WinAnsi slots, and everything else becomes
                // '?'.
                val b: Char = when (c) {
                    in '\u0000'..'\u007F' -> c
                    in '\u00A0'..'\u00FF' -> c
                    'Œ' -> '\u008C'; 'œ' -> '\u009C'; '–' -> '\u0096'; '—' -> '\u0097'
                    '…' -> '\u0085'; '‘' -> '\u0091'; '’' -> '\u0092'
                    '“' -> '\u0093'; '”' -> '\u0094'; '•' -> '\u0095'
                    '‚' -> '\u0082'; '„' -> '\u0084'; '€' -> '\u0080'
                    else -> '?'
                }
                out[i] = b.code.toByte()
            }
            return out
        }
    }
}
