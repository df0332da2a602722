/*
 * Holds a fixed set of fastener grades, split between studs and nuts by the `ecrou` flag.
 * `forType` filters them and keeps declaration order, so moving entries changes the order of the
 * lists offered. `apiIds` lists several ids, to be tried one after another.
 */
package com.quaneza.atelierpresto.model

/**
 * Liste fermée des nuances de fixation (tiges et écrous).
 *
 * Pour chaque nuance :
 *  - [code]       le code de la nuance ;
 *  - [label]      l’affichage ASTM ;
 *  - [repereCode] le code de repère associé ;
 *  - [apiIds]     les id de nuance côté API, à essayer dans l’ordre.
 */
enum class NuanceTigeEcrou(
    val code: String,
    val label: String,
    val repereCode: String,
    val apiIds: List<Int>,
    /** true = nuance d’écrou, false = nuance de tige. */
    val ecrou: Boolean
) {
    H2("2H", "ASTM A194-2H", "2H", listOf(1), true),
    B7("B7", "ASTM A193-B7", "B7", listOf(2), false),

    B16("B16", "ASTM A193-B16", "B16", listOf(4), false),
    B8("B8", "ASTM A193-B8", "B8", listOf(5), false),
    /**
     * Shares repère code B8 with the stud grade B8, so `repereCode` alone does not tell the grades
     * apart.
     */
    GRADE_8("GRADE 8", "ASTM A194 GRADE 8", "B8", listOf(6), true),

    /**
     * Its API ids are tried in order, 7 then 3. "7L" (nut) and "L7" (stud) are separate entries
     * with distinct codes.
     */
    L7("7L", "ASTM A320 GRADE 7", "7L", listOf(7, 3), true),
    L7_ALT("L7", "ASTM A320-L7", "L7", listOf(8), false);

    companion object {
        /** Nuances proposées pour tiges (`isEcrou=false`) ou écrous (`isEcrou=true`), dans l’ordre de déclaration. */
        fun forType(isEcrou: Boolean): List<NuanceTigeEcrou> = entries.filter { it.ecrou == isEcrou }
    }
}
