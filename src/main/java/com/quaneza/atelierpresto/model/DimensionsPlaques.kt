/*
 * Keeps an observable, sorted, duplicate-free list of plate dimensions, loaded from a stored
 * setting and saved after every change. Free input is normalized before adding. Every change goes
 * through one private updater that deduplicates, sorts, updates the Compose state and saves the
 * list as newline-separated text.
 */
package com.quaneza.atelierpresto.model

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quaneza.atelierpresto.loadSetting
import com.quaneza.atelierpresto.saveSetting

/**
 * Liste configurable des dimensions de plaques disponibles. Les dimensions
 * sont stockées localement au format « largeur X longueur ».
 */
object DimensionsPlaques {
    private const val CLE = "dimensions_plaques"

    val DEFAULTS = listOf(
        "1000 X 2000",
        "1250 X 2500",
        "1500 X 3000",
        "2000 X 2500",
        "2000 X 4000",
        "2000 X 6000",
        "2500 X 6000",
        "3000 X 6000"
    )

    var list by mutableStateOf(charger())
        private set

    /** Normalise une saisie libre en « 1260 X 2550 » (accepte x, X, ×, *, mm, espaces). */
    fun normalize(value: String): String? {
        // Digits, a separator, digits, then an optional mm, e.g. " 1260x2550mm " yields 1260 and
        // 2550.
        val match = Regex("^\\s*(\\d+)\\s*[xX×*]\\s*(\\d+)\\s*(mm)?\\s*$").find(value)
            ?: return null
        val (largeur, longueur) = match.destructured
        if (largeur.toIntOrNull() == null || longueur.toIntOrNull() == null) return null
        if (largeur.toInt() <= 0 || longueur.toInt() <= 0) return null
        // Converting to Int drops leading zeros, so "0012*05" becomes "12 X 5".
        return "${largeur.toInt()} X ${longueur.toInt()}"
    }

    /** Ajoute une dimension. Retourne null si ok, sinon un message d'erreur. */
    fun add(value: String): String? {
        val dim = normalize(value)
            ?: return "Format attendu : largeur X longueur (ex : 2000 X 2500)"
        // Compares normalized forms, so "2000x2500" duplicates "2000 X 2500".
        if (list.contains(dim)) return "La dimension $dim existe déjà"
        mettreAJour(list + dim)
        return null
    }

    fun remove(dim: String) = mettreAJour(list - dim)

    fun resetDefaults() = mettreAJour(DEFAULTS)

    private fun mettreAJour(nouvelle: List<String>) {
        list = nouvelle.distinct().trier()
        saveSetting(CLE, list.joinToString("\n"))
    }

    private fun charger(): List<String> {
        // With no stored value, the defaults are used but not saved until the first change.
        val brut = loadSetting(CLE) ?: return DEFAULTS
        return brut.split("\n").map { it.trim() }.filter { it.isNotEmpty() }.trier()
    }

    /**
     * Sorts by width, then length, numerically; entries that fail to parse go last, and text
     * breaks ties.
     */
    private fun List<String>.trier() = sortedWith(
        compareBy(
            { it.substringBefore(" X ").toIntOrNull() ?: Int.MAX_VALUE },
            { it.substringAfter(" X ").toIntOrNull() ?: Int.MAX_VALUE },
            { it }
        )
    )
}
