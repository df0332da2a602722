package com.quaneza.atelierpresto.model

/**
 * Un contact de fournisseur : nom, adresse mail et téléphone.
 */
data class ContactFournisseur(val nom: String = "", val email: String = "", val telephone: String = "")
