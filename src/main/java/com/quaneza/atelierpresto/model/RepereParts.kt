package com.quaneza.atelierpresto.model

/**
 * Composantes du repère produit, avant assemblage. Exemples :
 *  - TIGES        : T<dia><chrono><nuance>-<site>          -> "T12AAKG-666GK" (longueur vide)
 *  - TIGES_ECROUS : T+E<dia>-<longueur><chrono><nuance>-<site> -> "T+E12-48AAKG-LEV"
 */
data class RepereParts(
    val typeLetter: String, // "T" (tiges), "T+E" (tiges+écrous), ou "E" (écrous seuls)
    val diametre: String,   // au moins 2 chiffres, zéro initial ("06", "12", …)
    val chrono: String,     // 2 lettres ("AA".."ZZ")
    val nuance: String,     // grade de l'ÉCROU (KG/A2/…)
    val site: String,       // code site de l'opérateur ("LEV","LUX","666GK")
    val longueur: String = ""   // longueur des TIGES en mm (ex. "48") — uniquement pour T+E
) {
    /** Segment "-<longueur>" inséré entre dia et chrono ; vide si pas de longueur (tiges seules). */
    val longueurPart: String get() = if (longueur.isEmpty()) "" else "-$longueur"

    /** Repère complet. */
    val full: String get() = "$typeLetter$diametre$longueurPart$chrono$nuance-$site"
}
