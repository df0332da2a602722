/*
 * Small helpers that several screens share: today's date and time in French form, a file name
 * that every system accepts, the MIME type of an attachment from its extension, and the colour
 * that marks each rod/nut grade.
 */
package com.quaneza.atelierpresto

import androidx.compose.ui.graphics.Color
import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.ui.Accent
import com.quaneza.atelierpresto.ui.Amber
import com.quaneza.atelierpresto.ui.Danger
import com.quaneza.atelierpresto.ui.Mint
import com.quaneza.atelierpresto.ui.Primary
import com.quaneza.atelierpresto.ui.Teal
import com.quaneza.atelierpresto.ui.Violet
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Date (« jj/mm/aaaa ») et heure (« hh:mm ») de maintenant. */
fun localDateTimeFr(): Pair<String, String> {
    val maintenant = LocalDateTime.now()
    return maintenant.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) to
        maintenant.format(DateTimeFormatter.ofPattern("HH:mm"))
}

/**
 * Nom de fichier sans chemin ni caractère interdit (\ / : * ? " < > | et caractères de contrôle
 * deviennent « _ »). Un nom vide devient « document.pdf », un nom sans extension reçoit « .pdf ».
 */
fun safePdfFileName(name: String): String {
    val propre = name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim()
    return when {
        propre.isEmpty() -> "document.pdf"
        '.' !in propre -> "$propre.pdf"
        else -> propre
    }
}

/** Couleur repère d'une nuance de tige ou d'écrou (pastille, filtre). */
fun nuanceColor(n: NuanceTigeEcrou): Color = when (n) {
    NuanceTigeEcrou.H2 -> Primary
    NuanceTigeEcrou.B7 -> Accent
    NuanceTigeEcrou.B16 -> Violet
    NuanceTigeEcrou.B8 -> Teal
    NuanceTigeEcrou.GRADE_8 -> Mint
    NuanceTigeEcrou.L7 -> Amber
    NuanceTigeEcrou.L7_ALT -> Danger
}
