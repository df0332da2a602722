/*
 * Defines the product types, each with a plural label, a singular label and an icon. TOUS groups
 * every type rather than naming one.
 */
package com.quaneza.atelierpresto.model

/** Type de produit, avec libellés pluriel / singulier et icône. */
enum class MaterialType(val label: String, val singular: String, val icon: String) {
    TIGE("Tiges filetées", "Tige filetée", "🔩"),
    ECROU("Écrous", "Écrou", "⚙️"),
    TOLE("Tôles", "Tôle", "🛡️"),
    TOUS("Tous les produits", "Tous", "📦")      // tous types réunis
}
