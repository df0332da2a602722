/*
 * Holds French-style text helpers for rounding and digit-grouping numbers, parsing typed numbers,
 * building random prefixed ids and regrouping ten-digit phone numbers.
 */
package com.quaneza.atelierpresto.ui

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.random.Random

/** Formate un nombre en français : "0" décimale -> entier ; sinon ",xx" avec `decimals` décimales. Espace fine comme séparateur de milliers. */
fun formatNumber(value: Double, decimals: Int = 0): String {
    // Worked example: value -1234.567 with decimals 2 gives factor 100 and scaled 123457. The
    // integer part 1234 is grouped as "1 234" with a narrow no-break space, and the result is "-1
    // 234,57". A value like -0.001 rounds to 0, so no minus sign appears.
    val factor = 10.0.pow(decimals).toLong()
    val scaled = (abs(value) * factor).roundToLong()
    val intPart = (scaled / factor).toString().reversed().chunked(3).joinToString("\u202F").reversed()
    val sign = if (value < 0 && scaled != 0L) "-" else ""
    if (decimals == 0) return sign + intPart
    // padStart keeps leading zeros: 1.05 with decimals 2 gives scaled 105, and 105 % 100 = 5
    // becomes "05".
    val decPart = (scaled % factor).toString().padStart(decimals, '0')
    return "$sign$intPart,$decPart"
}

/** Même format pour une quantité entière. */
fun formatNumber(value: Int): String = formatNumber(value.toDouble())

/** Erreur d'une date saisie « jj/mm/aaaa » (vide acceptée), ou null si elle est valide. */
fun dateError(date: String): String? = if (date.isBlank() || runCatching {
        LocalDate.parse(date.trim(), DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT))
    }.isSuccess) null else "Date invalide (jj/mm/aaaa)"

/** Tolère "1 298,5" -> 1298.5. */
fun String.toDoubleFr(): Double? = trim().replace(" ", "").replace("\u202F", "").replace(',', '.').toDoubleOrNull()

/**
 * The random Long is converted to ULong before base-36 formatting, so the suffix never carries a
 * minus sign.
 */
fun newId(prefix: String) = prefix + "-" + Random.nextLong().toULong().toString(36)

/** Reformate un numéro de téléphone à 10 chiffres (France) par paires : "0412345678" -> "04 12 34 56 78".
 *  Les autres numéros (autre longueur, sans 0 initial ou avec d'autres caractères que chiffres, espace, point, tiret) sont seulement rognés. */
fun formatTelephone(numero: String): String {
    val chiffres = numero.filter { it.isDigit() }
    // For example, "04.12.34.56.78" becomes "04 12 34 56 78". "+33412345678" contains a '+' and is
    // only trimmed.
    if (chiffres.length == 10 && chiffres.startsWith("0") && numero.all { it.isDigit() || it in " .-" }) {
        return chiffres.chunked(2).joinToString(" ")
    }
    return numero.trim()
}
