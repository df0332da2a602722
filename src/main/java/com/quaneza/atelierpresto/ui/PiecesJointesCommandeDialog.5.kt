/*
 * Renders two parts of an order's attachment dialog: a preview of a piece already attached, and a
 * section listing pieces waiting to be saved together with the state of the document-type list.
 * The preview shows either a sketch bitmap or a document's first page stamped « APERÇU », and
 * shows a loading line while the bitmap is still null. The pending section draws one
 * FichierAAjouter row per piece and gives each row its own list of types. After these come pairs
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
private fun ApercuPiece(
    p: PieceJointeCommande,
    image: ImageBitmap?,
    modifier: Modifier,
    onOuvrir: () -> Unit,
) {
// The back arrow and a click on a sketch both call the same `onOuvrir` callback, so what either
// gesture does is decided entirely by the caller.
FormSection("Aperçu", AppIcons.eye, violet, violetSoft, modifier) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onOuvrir) {
            Icon(
                AppIcons.arrowLeft,
                contentDescription = "Retour à la liste des pièces jointes",
                tint = Ink,
            )
        }
    }
    when {
        // This `when` has a single branch, so a piece whose `aImage` is false shows only the back
        // row. When `aImage` is true, `let` yields Unit for a non-null bitmap, so the `?: run`
        // fallback runs only while `image` is still null.
        p.aImage -> image?.let { img ->
            val encadrement = Modifier
                .sizeIn(maxWidth = 420.dp, maxHeight = 520.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Ink, RoundedCornerShape(20.dp))
                .padding(8.dp)
                .fillMaxWidth()
            // Only the exact value "sketch" gets the plain, clickable, `Fit` display. Any other
            // `typeImage` is treated as a page preview with an overlay and no click handler. The
            // shared frame caps the size at 420×520 dp and clips before drawing the background
            // with the same 20 dp shape, so both the content and the dark fill have rounded
            // corners.
            if (p.typeImage == "sketch") {
                Image(
                    bitmap = img,
                    contentDescription = "Croquis",
                    modifier = encadrement.clickable { onOuvrir() },
                    contentScale = ContentScale.Fit,
                )
            } else {
                // PDF : on montre la 1re page frappée « APERÇU ».
                Box(modifier = encadrement) {
                    // `FillWidth` scales the page to the frame's width, and the height follows the
                    // aspect ratio up to the frame's 520 dp cap.
                    Image(
                        bitmap = img,
                        contentDescription = "Aperçu de la pièce",
                        contentScale = ContentScale.FillWidth,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Declared after the image inside the Box, so it is drawn on top of it and
                    // aligned to the centre of the frame.
                    Text(
                        "APERÇU",
                        color = Color.White.copy(alpha = 0.85f),
                        fontWeight = FontWeight.Black,
                        fontSize = 34.sp,
                        letterSpacing = 6.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.align(Alignment.Center),
                    )
                }
            }
        }
        ?: run {
            // Shown when the piece has an image but the bitmap has not been supplied yet.
            Text("Chargement de l'aperçu…", color = Ink2, fontSize = 13.sp)
        }
    }
}
}

/**
 * Pièces en attente d'enregistrement, avec l'état de la liste des types de document.
 */
@Composable
private fun SectionAjout(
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
    // The title counts the pending pieces: three pieces give « À ajouter · 3 ». Because
    // `listeTypes` is empty in every state but `Prete`, rows drawn during loading or after a
    // failure offer no types.
    FormSection("À ajouter · ${pieces.size}", AppIcons.upload, mint, mintSoft, Modifier.fillMaxWidth()) {
        when (types) {
            // Types inutilisables : on peut réessayer, ou enregistrer les pièces
            // sous un nom neutre.
            is EtatListe.Inutilisable -> {
                // The state's own message is shown as is, followed by the two fallback actions.
                Text(types.message, color = ReleveIncertain, fontSize = 13.sp)
                Row(Modifier.fillMaxWidth()) {
                    // The 0.6 and 0.4 weights split the row between the two buttons. The
                    // neutral-name button only sends each piece back through `onChange` with an
                    // empty `prenom` and a null `type`; saving is left to whatever handles those
                    // changes.
                    SecondaryButton(
                        "Réessayer",
                        AppIcons.refresh,
                        onReessayerTypes,
                        modifier = Modifier.weight(0.6f),
                    )
                    // `weight` se pose sur chaque bouton pour partager la largeur de la ligne.
                    SecondaryButton(
                        "Enregistrer sous un nom neutre",
                        AppIcons.save,
                        { pieces.forEach { p -> onChange(p.copy(prenom = "", type = null)) } },
                        mint,
                        mintSoft,
                        modifier = Modifier.weight(0.4f),
                    )
                }
            }
            // Liste partielle : les types manquants, et le geste qui lève le problème.
            is EtatListe.Endommagee -> Column {
                // Lists the entries of `partielle`: for example, two entries A and B read « 2
                // type(s) non chargé(s) : A · B ».
                Text(
                    "${types.partielle.size} type(s) non chargé(s) : ${types.partielle.joinToString(" · ")}",
                    color = ReleveIncertain,
                    fontSize = 13.sp,
                )
                // A network problem offers a retry of the type list. Any other problem offers to
                // add other pieces instead of retrying.
                if (types.probleme is ProblemeListe.ProblemeReseau) {
                    SecondaryButton("Réessayer", AppIcons.refresh, onReessayerTypes)
                } else OutlinedButton(
                    onClick = onAjouterAutres,
                    shape = RoundedCornerShape(16.dp),
                ) { Text("ajouter d'autres pièces", color = Ink, fontSize = 13.sp) }
            }
            is EtatListe.Vide, is EtatListe.Chargement -> Text(
                "Chargement de la liste des types…",
                color = Ink2,
                fontSize = 13.sp,
            )
            is EtatListe.Prete -> {}
        }
        // Rows follow the order of `pieces`. Each row's remove callback captures its own piece, so
        // removal targets that exact element.
        pieces.forEach { p ->
            FichierAAjouter(
                p = p,
                // Une pièce jointe au coup de fil qui n'est pas lue ne reçoit pas
                // les types de pièce jointe.
                types = if (p.nom.startsWith("pjt") && !p.doitEtreLu) {
                    // A piece whose name starts with "pjt" and whose `doitEtreLu` is false loses
                    // every type for which `TypeDocument.estJointe` is true. With types X and Y,
                    // where only Y counts as joined, such a piece is offered X alone.
                    listeTypes.filterNot { TypeDocument.estJointe(it.codeType) }
                } else {
                    listeTypes
                },
                tentative = tentative,
                onChange = onChange,
                onRetirer = { onRetirer(p) },
            )
        }
    }
}

// Accès aux états délégués de PiecesJointesDialog.
private fun lireEtat(etatDelegate: MutableState<EtatPieces>): EtatPieces {
    // Reading through `by` needs the `getValue` import and returns the same thing as
    // `etatDelegate.value`.
    val etat by etatDelegate
    return etat
}

/**
 * Replaces the whole EtatPieces. Callers must build a new value rather than change the old one.
 */
private fun ecrireEtat(etatDelegate: MutableState<EtatPieces>, pieces: EtatPieces) {
    etatDelegate.value = pieces
}

/**
 * `chargements` is a plain Int holder. These helpers read and write it without any bounds or
 * increment logic.
 */
private fun lireChargements(chargementsDelegate: MutableState<Int>): Int {
    val chargements by chargementsDelegate
    return chargements
}

private fun ecrireChargements(chargementsDelegate: MutableState<Int>, i: Int) {
    chargementsDelegate.value = i
}

/**
 * Null means no piece is currently chosen.
 */
private fun lireChoisie(choisieDelegate: MutableState<PieceJointeCommande?>): PieceJointeCommande? {
    val choisie by choisieDelegate
    return choisie
}

private fun ecrireChoisie(choisieDelegate: MutableState<PieceJointeCommande?>, commande: PieceJointeCommande?) {
    choisieDelegate.value = commande
}

private fun lireApercu(apercuDelegate: MutableState<ImageBitmap?>): ImageBitmap? {
    val apercu by apercuDelegate
    return apercu
}

/**
 * Passing null clears the bitmap, which makes ApercuPiece show its loading line again for a piece
 * that has an image.
 */
private fun ecrireApercu(apercuDelegate: MutableState<ImageBitmap?>, bitmap: ImageBitmap?) {
    apercuDelegate.value = bitmap
}

private fun lireAAjouter(aAjouterDelegate: MutableState<List<PieceAAjouter>>): List<PieceAAjouter> {
    val aAjouter by aAjouterDelegate
    return aAjouter
}

/**
 * The list is replaced as a whole, so adding or removing one piece means writing a new list here.
 */
private fun ecrireAAjouter(aAjouterDelegate: MutableState<List<PieceAAjouter>>, list: List<PieceAAjouter>) {
    aAjouterDelegate.value = list
}

private fun lireCompteur(compteurDelegate: MutableState<Int>): Int {
    val compteur by compteurDelegate
    return compteur
}

private fun ecrireCompteur(compteurDelegate: MutableState<Int>, i: Int) {
    compteurDelegate.value = i
}

/**
 * The value read here is what SectionAjout receives as `types` and branches on.
 */
private fun lireTypes(typesDelegate: MutableState<EtatListe>): EtatListe {
    val types by typesDelegate
    return types
}

private fun ecrireTypes(typesDelegate: MutableState<EtatListe>, liste: EtatListe) {
    typesDelegate.value = liste
}

/**
 * `rechargementTypes` is another Int holder, separate from the other counters.
 */
private fun lireRechargementTypes(rechargementTypesDelegate: MutableState<Int>): Int {
    val rechargementTypes by rechargementTypesDelegate
    return rechargementTypes
}

private fun ecrireRechargementTypes(rechargementTypesDelegate: MutableState<Int>, i: Int) {
    rechargementTypesDelegate.value = i
}

private fun lireAjoutEnCours(ajoutEnCoursDelegate: MutableState<Boolean>): Boolean {
    val ajoutEnCours by ajoutEnCoursDelegate
    return ajoutEnCours
}

/**
 * Stores the flag as given. Nothing here checks whether an add is already running.
 */
private fun ecrireAjoutEnCours(ajoutEnCoursDelegate: MutableState<Boolean>, z: Boolean) {
    ajoutEnCoursDelegate.value = z
}

/**
 * Null means no piece is selected for deletion.
 */
private fun lireASupprimer(aSupprimerDelegate: MutableState<PieceJointeCommande?>): PieceJointeCommande? {
    val aSupprimer by aSupprimerDelegate
    return aSupprimer
}

private fun ecrireASupprimer(aSupprimerDelegate: MutableState<PieceJointeCommande?>, commande: PieceJointeCommande?) {
    aSupprimerDelegate.value = commande
}

private fun lireSuppressionEnCours(suppressionEnCoursDelegate: MutableState<Boolean>): Boolean {
    val suppressionEnCours by suppressionEnCoursDelegate
    return suppressionEnCours
}

private fun ecrireSuppressionEnCours(suppressionEnCoursDelegate: MutableState<Boolean>, z: Boolean) {
    suppressionEnCoursDelegate.value = z
}

private fun lireErreurSuppression(erreurSuppressionDelegate: MutableState<String?>): String? {
    val erreurSuppression by erreurSuppressionDelegate
    return erreurSuppression
}

/**
 * A null message clears the deletion error.
 */
private fun ecrireErreurSuppression(erreurSuppressionDelegate: MutableState<String?>, s: String?) {
    erreurSuppressionDelegate.value = s
}
