/*
 * Builds a comparable fingerprint of a price request's entered data, tests whether a request is
 * empty, and lays out the body of the price-request dialog: the header and lines in the main
 * column, the consulted suppliers, the follow-up and the status timeline beside them when the
 * dialog is wide enough, below them otherwise.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.DemandePrix
import com.quaneza.atelierpresto.model.FournisseurConsulte
import com.quaneza.atelierpresto.model.LigneDemandePrix
import com.quaneza.atelierpresto.model.ProduitFournisseur

/** Largeur de chaque colonne fournisseur. */
internal val LARGEUR_COLONNE_FOURNISSEURS = 360.dp

/** Empreinte des données d'une demande. */
internal fun empreinte(d: DemandePrix): List<Any?> {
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

/**
 * Corps du dialogue d'une demande : en-tête et lignes, puis fournisseurs consultés, suivi et
 * frise d'état. Au-delà de 1100 dp les deux groupes se placent côte à côte, chacun défilant seul ;
 * [deuxColonnes] suit cette disposition pour le pied du dialogue.
 */
@Composable
internal fun ColumnScope.DemandePrixContenu(
    demande: DemandePrix,
    onModifier: (DemandePrix) -> Unit,
    deuxColonnes: MutableState<Boolean>,
    tentative: Boolean,
    imputations: EtatListe,
    onRechargerImputations: () -> Unit,
    nouvelle: () -> LigneDemandePrix,
    catalogue: List<ProduitFournisseur>?,
    erreurCatalogue: String?,
    onRechargerCatalogue: () -> Unit,
    actionsPossibles: Boolean,
    suggestionEnCours: String?,
    onAjouterSuggestions: (List<SuggestionFournisseur>) -> Unit,
    onAjouterFournisseur: () -> Unit,
    onEnvoyer: (FournisseurConsulte) -> Unit,
    onTransformer: (FournisseurConsulte) -> Unit,
) {
    val d = demande
    val principal: @Composable () -> Unit = {
        BlocEnTeteDemande(d, tentative, imputations, onRechargerImputations, onModifier)
        BlocLignesDemande(
            d.lignes, d.lignesModifiables, { onModifier(d.copy(lignes = it)) }, nouvelle,
            catalogue, erreurCatalogue, onRechargerCatalogue,
        )
    }
    val lateral: @Composable () -> Unit = {
        FormSection("Fournisseurs consultés", AppIcons.send, primary, primarySoft, Modifier.fillMaxWidth()) {
            // Suppliers of the catalogue are suggested only while suppliers may still be added.
            BlocFournisseursConsultesContent(
                d,
                if (d.fournisseursModifiables) suggestionsFournisseurs(d, catalogue.orEmpty()) else emptyList(),
                suggestionEnCours, onAjouterSuggestions, onAjouterFournisseur, actionsPossibles,
                onRetirer = { f -> onModifier(d.copy(fournisseurs = d.fournisseurs - f)) },
                onEnvoyer = onEnvoyer,
                onRetenir = onTransformer,
            )
        }
        BlocSuiviDemande(d)
        PrestoCard(Modifier.fillMaxWidth()) {
            Text("État demande", color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            FriseDemande(d)
        }
    }
    // The dialog body does not scroll by itself (fillHeight), so each column scrolls.
    BoxWithConstraints(Modifier.fillMaxWidth().weight(1f)) {
        val large = maxWidth > 1100.dp
        LaunchedEffect(large, block = DeuxColonnesEffet(large, deuxColonnes))
        if (large) {
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Column(
                    Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) { principal() }
                Column(
                    Modifier.width(LARGEUR_COLONNE_FOURNISSEURS).fillMaxHeight().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) { lateral() }
            }
        } else {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                principal()
                lateral()
            }
        }
    }
}
