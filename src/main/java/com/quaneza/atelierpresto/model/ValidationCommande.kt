package com.quaneza.atelierpresto.model

/**
 * Suivi de validation d'une commande. Tous les champs valent "" par défaut.
 */
data class ValidationCommande(
    val demandeEnvoyeeLe: String = "",
    val verificationDemandeeA: String = "",
    val verificateur: String = "",
    val verifieeLe: String = "",
    val approbationDemandeeA: String = "",
    val approbateur: String = "",
    val approuveeLe: String = "",
    val expediteur: String = "",
    val commandeEnvoyeeLe: String = ""
)
