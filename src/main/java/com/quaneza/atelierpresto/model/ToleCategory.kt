/*
 * Defines sheet-metal categories, each with a label, an opaque-alpha colour value, an API id, a
 * repere prefix and its allowed certificates.
 */
package com.quaneza.atelierpresto.model

// === Tôle ======================================================================

enum class ToleCategory(
    val label: String,
    val colorHex: Long,
    val apiId: Int,
    val reperePrefix: String?,
    val certifs: List<ToleCertif>,
) {
    MULTI_6("Multi 6", 0xFF0284C7, 1, "", listOf(ToleCertif.P265, ToleCertif.P275, ToleCertif.A516)),
    ALLIER("Allier", 0xFF22B8F0, 2, "AL", listOf(ToleCertif.CR_MO)),
    INOX("Inox", 0xFF7C3AED, 3, "IN", listOf(ToleCertif.INOX)),
    /**
     * reperePrefix is null here, unlike MULTI_6's empty string, so the two cases stay
     * distinguishable.
     */
    PRE_MOULE("Pré-moulé", 0xFF0D9488, 4, null, listOf(ToleCertif.PREMOULE)),
}
