/*
 * Renders two parts of an order's attachment dialog: a preview of a piece already attached
 * (ApercuPieceContent), and a section listing pieces waiting to be saved together with the state
 * of the document-type list (sectionAjoutContent). After these come pairs
 * of read and write helpers over MutableState holders. Each reader goes through Kotlin property
 * delegation, and each writer replaces `value`, which makes Compose readers of that state
 * recompose.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.PieceJointeCommande

/**
 * Aperçu d'une pièce déjà jointe, affiché dans une section « Aperçu ».
 */
@Composable
internal fun ApercuPiece(
    p: PieceJointeCommande?,
    image: ImageBitmap?,
    modifier: Modifier,
    onOuvrir: () -> Unit,
) {
FormSection("Aperçu", AppIcons.eye, violet, violetSoft, modifier) {
    ApercuPieceContent(p, onOuvrir, image, this)
}
}

/**
 * Pièces en attente d'enregistrement, avec l'état de la liste des types de document.
 */
@Composable
internal fun SectionAjout(
    pieces: List<PieceAAjouter>,
    types: EtatListe,
    tentative: Boolean,
    onChange: (PieceAAjouter) -> Unit,
    onRetirer: (PieceAAjouter) -> Unit,
    onReessayerTypes: () -> Unit,
    onAjouterAutres: () -> Unit,
) {
    // Types proposés : seulement ceux d'une liste prête, sinon aucun.
    val listeTypes = (types as? EtatListe.Prete)?.elements.orEmpty()
    FormSection("À ajouter · ${pieces.size}", AppIcons.upload, mint, mintSoft, Modifier.fillMaxWidth()) {
        sectionAjoutContent(types, pieces, listeTypes, onAjouterAutres, onReessayerTypes, onChange, onRetirer, tentative)
    }
}

// Accès aux états délégués de PiecesJointesDialog.
internal fun lireEtat(etatDelegate: MutableState<EtatPieces>): EtatPieces {
    // Reading through `by` needs the `getValue` import and returns the same thing as
    // `etatDelegate.value`.
    val etat by etatDelegate
    return etat
}

/**
 * Replaces the whole EtatPieces. Callers must build a new value rather than change the old one.
 */
internal fun ecrireEtat(etatDelegate: MutableState<EtatPieces>, pieces: EtatPieces) {
    etatDelegate.value = pieces
}

/**
 * `chargements` is a plain Int holder. These helpers read and write it without any bounds or
 * increment logic.
 */
internal fun lireChargements(chargementsDelegate: MutableState<Int>): Int {
    val chargements by chargementsDelegate
    return chargements
}

internal fun ecrireChargements(chargementsDelegate: MutableState<Int>, i: Int) {
    chargementsDelegate.value = i
}

/**
 * Null means no piece is currently chosen.
 */
internal fun lireChoisie(choisieDelegate: MutableState<PieceJointeCommande?>): PieceJointeCommande? {
    val choisie by choisieDelegate
    return choisie
}

internal fun ecrireChoisie(choisieDelegate: MutableState<PieceJointeCommande?>, commande: PieceJointeCommande?) {
    choisieDelegate.value = commande
}

internal fun lireApercu(apercuDelegate: MutableState<ImageBitmap?>): ImageBitmap? {
    val apercu by apercuDelegate
    return apercu
}

/**
 * Passing null clears the bitmap, which makes ApercuPiece show its loading line again for a piece
 * that has an image.
 */
internal fun ecrireApercu(apercuDelegate: MutableState<ImageBitmap?>, bitmap: ImageBitmap?) {
    apercuDelegate.value = bitmap
}

internal fun lireAAjouter(aAjouterDelegate: MutableState<List<PieceAAjouter>>): List<PieceAAjouter> {
    val aAjouter by aAjouterDelegate
    return aAjouter
}

/**
 * The list is replaced as a whole, so adding or removing one piece means writing a new list here.
 */
internal fun ecrireAAjouter(aAjouterDelegate: MutableState<List<PieceAAjouter>>, list: List<PieceAAjouter>) {
    aAjouterDelegate.value = list
}

internal fun lireCompteur(compteurDelegate: MutableState<Int>): Int {
    val compteur by compteurDelegate
    return compteur
}

internal fun ecrireCompteur(compteurDelegate: MutableState<Int>, i: Int) {
    compteurDelegate.value = i
}

/**
 * The value read here is what SectionAjout receives as `types` and branches on.
 */
internal fun lireTypes(typesDelegate: MutableState<EtatListe>): EtatListe {
    val types by typesDelegate
    return types
}

internal fun ecrireTypes(typesDelegate: MutableState<EtatListe>, liste: EtatListe) {
    typesDelegate.value = liste
}

/**
 * `rechargementTypes` is another Int holder, separate from the other counters.
 */
internal fun lireRechargementTypes(rechargementTypesDelegate: MutableState<Int>): Int {
    val rechargementTypes by rechargementTypesDelegate
    return rechargementTypes
}

internal fun ecrireRechargementTypes(rechargementTypesDelegate: MutableState<Int>, i: Int) {
    rechargementTypesDelegate.value = i
}

internal fun lireAjoutEnCours(ajoutEnCoursDelegate: MutableState<Boolean>): Boolean {
    val ajoutEnCours by ajoutEnCoursDelegate
    return ajoutEnCours
}

/**
 * Stores the flag as given. Nothing here checks whether an add is already running.
 */
internal fun ecrireAjoutEnCours(ajoutEnCoursDelegate: MutableState<Boolean>, valeur: Boolean) {
    ajoutEnCoursDelegate.value = valeur
}

/**
 * Null means no piece is selected for deletion.
 */
internal fun lireASupprimer(aSupprimerDelegate: MutableState<PieceJointeCommande?>): PieceJointeCommande? {
    val aSupprimer by aSupprimerDelegate
    return aSupprimer
}

internal fun ecrireASupprimer(aSupprimerDelegate: MutableState<PieceJointeCommande?>, commande: PieceJointeCommande?) {
    aSupprimerDelegate.value = commande
}

internal fun lireSuppressionEnCours(suppressionEnCoursDelegate: MutableState<Boolean>): Boolean {
    val suppressionEnCours by suppressionEnCoursDelegate
    return suppressionEnCours
}

internal fun ecrireSuppressionEnCours(suppressionEnCoursDelegate: MutableState<Boolean>, valeur: Boolean) {
    suppressionEnCoursDelegate.value = valeur
}

internal fun lireErreurSuppression(erreurSuppressionDelegate: MutableState<String?>): String? {
    val erreurSuppression by erreurSuppressionDelegate
    return erreurSuppression
}

/**
 * A null message clears the deletion error.
 */
internal fun ecrireErreurSuppression(erreurSuppressionDelegate: MutableState<String?>, s: String?) {
    erreurSuppressionDelegate.value = s
}
