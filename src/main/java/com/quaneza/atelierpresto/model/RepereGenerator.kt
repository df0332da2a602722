/*
 * Builds the next production identifier for rods, rod-and-nut sets and raw sheets. It first
 * normalises the operator's free-text diameter, length or thickness, then scans the existing
 * identifiers of the same series and site for the highest sequence code. propose chains
 * typeLetter, formatDiametre, formatLongueur and nextChrono, and returns null as soon as one step
 * fails; proposeTole does the same with formatEpaisseur and nextToleChrono. Nothing is stored
 * between calls, so two proposals computed from the same list return the same code.
 */
package com.quaneza.atelierpresto.model

/**
 * Propose automatiquement le prochain repère de PRODUCTION de tige & écrou :
 *
 *   T<dia><chrono><nuance>-<site>        (tiges)
 *   T+E<dia>-<longueurTiges><chrono><nuance>-<site>   (tige + écrou)
 *
 * L'opérateur choisit le type (T ou T+E), le diamètre (M...), la NUANCE (obligatoire, grade de
 * l'écrou) et — pour T+E uniquement — la longueur des TIGES (obligatoire). Le CHRONO (AA..ZZ) et le
 * SITE sont attribués automatiquement. Un site différent ⇒ compteur séparé.
 *
 * Pur Kotlin (pas d'Android) ⇒ testable sur JVM.
 */
object RepereGenerator {

    /**
     * Matching ignores case; any unrecognised value falls through to "E".
     */
    fun typeLetter(type: String): String = when (type.uppercase()) {
        "TIGES" -> "T"
        "TIGES_ECROUS" -> "T+E"
        else -> "E" // écrous seuls
    }

    /** Longueur en mm (champ libre) -> nombre sans zéro initial ("48"/"1200"), ou null si invalide/vide. */
    fun formatLongueur(longueur: String): String? {
        // Only a lowercase "mm" suffix is stripped after trimming, so " 048mm" gives "48", while
        // "0", negatives or "48 cm" give null.
        val n = longueur.trim().removeSuffix("mm").trim().toIntOrNull() ?: return null
        return if (n > 0) "$n" else null
    }

    /** Longueur portée par un repère T+E existant ("T+E12-48AAKG-LEV" -> "48") ; "" sinon. */
    fun longueurOf(repere: String): String {
        // The input is upper-cased before this anchored match, so "t+e12-48aakg-lev" also yields
        // "48"; T or E identifiers never match.
        val tSuffix = Regex("^T\\+E\\d+-(\\d+)")
        return tSuffix.find(repere.trim().uppercase())?.groupValues?.get(1).orEmpty()
    }

    /** Saisie libre ("12", "m12") -> forme stricte à 2 chiffres ("12"). Null si vide/invalide. */
    fun formatDiametre(diametre: String): String? {
        // "M" then "m" are removed, so "m6" becomes "06"; values with three or more digits, such
        // as "120", stay unpadded.
        val digits = diametre.trim().removePrefix("M").removePrefix("m").trim()
        val n = digits.toIntOrNull() ?: return null
        return if (n > 0) n.toString().padStart(2, '0') else null
    }

    /** Code de grade saisi au repère, ex. KG / A2. */
    fun nuanceCode(nuance: NuanceTigeEcrou): String = nuance.repereCode

    /**
     * Prochain chrono (AA..ZZ) pour (type + dia [+ longueur si T+E]), au site donné, à partir des
     * repères déjà existants. On retient la plus haute valeur INDEXÉE déjà émise (pas un simple
     * « le plus récent ») ; null si épuisé. Ne tient compte QUE des repères dont le préfixe et le
     * suffixe correspondent — les autres sont ignorés. La longueur fait partie de la clé de
     * compteur pour T+E : changer la longueur redémarre à AA.
     */
    fun nextChrono(
        existingReperes: List<String>,
        typeLetter: String,
        diametre: String,
        site: SiteImputation,
        longueur: String = ""
    ): String? {
        // For T+E the length joins the counter key: ("T+E", "12", "48") gives the prefix
        // "T+E12-48", so length 50 counts from AA separately.
        val prefix = typeLetter + diametre + (if (longueur.isEmpty()) "" else "-$longueur")
        val suffix = "-${site.code}"
        // Spaces become hyphens before matching, so "T12AAKG LEV" counts like "T12AAKG-LEV".
        val sameSeries = existingReperes
            .map { it.trim().uppercase().replace(' ', '-') }
            .filter { it.startsWith(prefix) && it.endsWith(suffix) }

        // Only the two characters after the prefix are read: "T+E12-48ABKG-LEV" leaves "ABKG-LEV",
        // which gives index 1; other entries are dropped.
        val maxIndex = sameSeries
            .mapNotNull { chronoIndex(it.substring(prefix.length)) }
            .maxOrNull() ?: -1

        // With no match the index is -1, so the first code is AA; once ZZ (675) is used, the
        // result is null. Gaps are never refilled, because only the maximum counts.
        val next = maxIndex + 1
        return if (next < 26 * 26) chronoFromIndex(next) else null
    }

    /** Index lex AA=0..ZZ=675 ; null si le reste n'est pas 2 lettres A-Z. */
    private fun chronoIndex(rest: String): Int? {
        if (rest.length < 2) return null
        val a = rest[0]; val b = rest[1]
        if (a !in 'A'..'Z' || b !in 'A'..'Z') return null
        // "AB" gives 0*26+1 = 1, and "BA" gives 26.
        return (a - 'A') * 26 + (b - 'A')
    }

    /**
     * This reverses chronoIndex for 0..675: 27 gives "BB".
     */
    private fun chronoFromIndex(index: Int): String {
        val a = 'A' + index / 26
        val b = 'A' + index % 26
        return "$a$b"
    }

    /** Propose un repère complet, ou null si diamètre invalide ou chrono épuisé. Pour T+E, la
     *  longueur des TIGES est obligatoire (sinon null). */
    fun propose(
        existing: List<TigeEcrouItem>,
        type: String,
        diametre: String,
        nuance: NuanceTigeEcrou,
        site: SiteImputation,
        longueur: String = ""
    ): RepereParts? {
        val letter = typeLetter(type)
        val dia = formatDiametre(diametre) ?: return null
        // The length is required and checked only for T+E; for T or E it is ignored and stays out
        // of the key.
        val lg = if (letter == "T+E") formatLongueur(longueur) ?: return null else ""
        // dia is already padded, so "6" and "06" fall into the same series.
        val chrono = nextChrono(existing.map { it.repere }, letter, dia, site, lg) ?: return null
        return RepereParts(letter, dia, chrono, nuanceCode(nuance), site.code, lg)
    }

    /* ---------- Tôles brutes : <PREFIXE><epaisseur 2 chiffres><A1..Z9>-<SITE> ---------- */

    /** Saisie libre ("3", "03") -> forme stricte à 2 chiffres ("03"). Null si vide/invalide. */
    fun formatEpaisseur(epaisseur: String): String? {
        val n = epaisseur.trim().removeSuffix("mm").trim().toIntOrNull() ?: return null
        return if (n > 0) n.toString().padStart(2, '0') else null
    }

    /** Prochain chrono (lettre + chiffre, à partir de A1) d'une série de tôle (préfixe+épaisseur+site),
     *  séquentiel (plus haut indice d'abord, pas le plus récent). null si épuisé. */
    fun nextToleChrono(
        existingReperes: List<String>,
        prefix: String,
        epaisseur: String,
        site: SiteImputation
    ): String? {
        // The whole identifier must match, up to the exact site code; escaping stops the prefix or
        // site from acting as regex syntax.
        val seriesRegex =
            Regex("^" + Regex.escape(prefix + epaisseur) + "([A-Z])([0-9])-" + Regex.escape(site.code) + "$")
        // The index is letter*10 + digit, so "A3" gives 3; with no match the default 0 makes the
        // first proposal "A1".
        val maxIndex = existingReperes
            .map { it.trim().uppercase().replace(' ', '-') }
            .mapNotNull { seriesRegex.find(it) }
            .maxOfOrNull { (it.groupValues[1][0] - 'A') * 10 + it.groupValues[2].toInt() } ?: 0
        val next = maxIndex + 1
        // Index 4 gives "A4", index 10 gives "B0", and 260 or more gives null.
        return if (next < 26 * 10) "${'A' + next / 10}${next % 10}" else null
    }

    fun proposeTole(
        existingReperes: List<String>,
        nuance: ToleCategory,
        epaisseur: String,
        site: SiteImputation
    ): ToleRepereParts? {
        // A category without reperePrefix gets no identifier.
        val prefix = nuance.reperePrefix ?: return null
        val ep = formatEpaisseur(epaisseur) ?: return null
        val chrono = nextToleChrono(existingReperes, prefix, ep, site) ?: return null
        return ToleRepereParts(prefix, ep, chrono, site.code)
    }
}
