/*
 * Packages the supplier form's save step as a no-argument callback that forwards its captured
 * flags, scope, attempt, progress and error holders, and form field states by name to
 * fournisseurFormDialogEnregistrer.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.model.Fournisseur
import kotlinx.coroutines.CoroutineScope

/**
 * nomManquant and fournisseur are plain values fixed at construction. An instance built before the
 * name is filled in keeps the old nomManquant value. The MutableState fields, by contrast, are
 * read live.
 */
internal class FournisseurFormDialogEnregistrerAction(
    private val nomManquant: Boolean,
    private val scope: CoroutineScope,
    private val tentative: MutableState<Boolean>,
    private val enCours: MutableState<Boolean>,
    private val erreur: MutableState<String?>,
    private val fournisseur: Fournisseur?,
    private val onEnregistre: (Fournisseur) -> Unit,
    private val onDismiss: () -> Unit,
    private val nom: MutableState<String>,
    private val adresse: MutableState<String>,
    private val codePostal: MutableState<String>,
    private val ville: MutableState<String>,
    private val pays: MutableState<String>,
    private val suspendu: MutableState<Boolean>,
    private val sousSurveillance: MutableState<Boolean>,
    private val observation: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // onEnregistre and onDismiss are handed over as they are. Whether and when they run is
        // decided by fournisseurFormDialogEnregistrer.
        fournisseurFormDialogEnregistrer(
            nomManquant = nomManquant, scope = scope, tentative = tentative,
            enCours = enCours, erreur = erreur, fournisseur = fournisseur,
            onEnregistre = onEnregistre, onDismiss = onDismiss, nom = nom,
            adresse = adresse, codePostal = codePostal, ville = ville, pays = pays,
            suspendu = suspendu, sousSurveillance = sousSurveillance,
            observation = observation
        )
    }
}
