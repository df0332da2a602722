package com.quaneza.atelierpresto

/** Identifiants OAuth Google (bureau et web). */
data class IdentifiantsGoogle(
    val clientIdBureau: String,
    val clientSecretBureau: String,
    val clientIdWeb: String
)
