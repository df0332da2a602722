/*
 * Turns a string into Code 128 module widths: all-digit input is packed two digits per code in set
 * C, and anything else uses one set B code per character. A weighted checksum and the stop pattern
 * are then added, and each pattern digit becomes one width.
 */
package com.quaneza.atelierpresto.printing

/**
 * Minimal Code 128 encoder (set B, plus set C for pure digits). Returns the bar
 * modules as alternating bar/space widths (1 to 4 modules) starting with a bar.
 * Standard patterns like "212222" map to these widths directly.
 */
object Code128 {
    /**
     * Indexed by code value (0 to 106); each entry is six widths.
     */
    private val PATTERNS = "212222 222122 222221 121223 121322 131222 122213 122312 132212 221213 221312 231212 112232 122132 122231 113222 123122 123221 223211 221132 221231 213212 223112 312131 311222 321122 321221 312212 322112 322211 212123 212321 232121 111323 131123 131321 112313 132113 132311 211313 231113 231311 112133 112331 132131 113123 113321 133121 313121 211331 231131 213113 213311 213131 311123 311321 331121 312113 312311 332111 314111 221411 431111 111224 111422 121124 121421 141122 141221 112214 112412 122114 122411 142112 142211 241211 221114 413111 241112 134111 111242 121142 121241 114212 124112 124211 411212 421112 421211 212141 214121 412121 111143 111341 131141 114113 114311 411113 411311 113141 114131 311141 411131 211412 211214 211232"
        .split(" ")

    private const val STOP = "2331112"
    private const val START_B = 104
    private const val START_C = 105
    private const val CODE_B = 100

    fun widths(data: String): List<Int> {
        val codes = mutableListOf<Int>()
        // Empty input takes the set B path, giving only start, checksum and stop.
        if (data.isNotEmpty() && data.all { it.isDigit() }) {
            codes += START_C
            // A trailing odd digit is switched to set B
            data.chunked(2).forEach { pair ->
                if (pair.length == 2) codes += pair.toInt() else { codes += CODE_B; codes += pair[0].code - 32 }
            }
        } else {
            codes += START_B
            // Characters outside printable ASCII are clamped, so they encode as space or tilde.
            data.forEach { codes += (it.code - 32).coerceIn(0, 94) }
        }
        // Example: "12" gives codes [105, 12], so 105 + 1×12 = 117, and 117 % 103 = 14.
        val checksum = (codes[0] + codes.drop(1).mapIndexed { i, v -> (i + 1) * v }.sum()) % 103
        val full = codes.joinToString("") { PATTERNS[it] } + PATTERNS[checksum] + STOP
        return full.map { it.digitToInt() }
    }
}
