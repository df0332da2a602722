package com.quaneza.atelierpresto.model

/** Identifiants d'accès administrateur. */
class AccesAdmin(
    val login: String,
    val motDePasse: String,
)
