/*
 * Builds a comparable fingerprint of a price request's entered data and tests whether a request is
 * empty.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.DemandePrix

/** Largeur de chaque colonne fournisseur. */
private val LARGEUR_COLONNE_FOURNISSEURS = 360.dp

/** Empreinte des données d'une demande. */
private fun empreinte(d: DemandePrix): List<Any?> {
    // Lines flagged vide are dropped and their text is trimmed, so blank rows or stray spaces
    // leave the fingerprint unchanged.
    val lignes = d.lignes.filterNot { it.vide }.map {
        listOf(it.idLigne, it.ref.trim(), it.designation.trim(), it.quantite)
    }
    // Suppliers count only by supplier and contact ids, in list order.
    val fournisseurs = d.fournisseurs.map { it.idFournisseur to it.idContact }
    // Lists compare element by element, so two requests yield equal fingerprints exactly when
    // these trimmed values match.
    return listOf(
        d.objet.trim(), d.affaire.trim(), d.idImputation, d.dateReponseSouhaitee.trim(),
        d.observations.trim(), lignes, fournisseurs
    )
}

/** Sans saisie, sans ligne exploitable. */
private fun DemandePrix.estVide(): Boolean =
    objet.isBlank() && lignes.all { it.vide }
