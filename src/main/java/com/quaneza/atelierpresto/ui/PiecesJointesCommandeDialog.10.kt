/*
 * The dialog that picks, among the attachments saved on a record, the ones to join to a mail. It
 * shows a titled list of documents and a preview of the selected one, laid out side by side on
 * wide screens and stacked on narrow ones. Both parts share the `choisie` state, and the preview
 * also reads `apercu`. A double click, or « Ajouter au mail », hands the piece to the mail once.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.PieceJointe
import com.quaneza.atelierpresto.model.PieceJointeCommande
import com.quaneza.atelierpresto.renderPdfFirstPage
import com.quaneza.atelierpresto.rememberFileOpener
import com.quaneza.atelierpresto.safePdfFileName
import kotlinx.coroutines.CancellationException

/**
 * Choix des pièces d'une fiche à joindre au mail. [autresPieces] sont les pièces déjà jointes ;
 * une pièce ajoutée passe par [onAutresPieces].
 */
@Composable
fun ChoixPiecesMailDialog(
    titre: String,
    libelleBon: String,
    chargerPieces: suspend () -> List<PieceJointeCommande>?,
    autresPieces: List<PieceJointe>,
    onAutresPieces: (PieceJointe) -> Unit,
    onDismiss: () -> Unit,
) {
    val ouvrir = rememberFileOpener()
    val etat = remember { mutableStateOf<EtatPieces>(EtatPieces.Chargement) }
    val chargements = remember { mutableStateOf(0) }
    val choisie = remember { mutableStateOf<PieceJointeCommande?>(null) }
    val apercu = remember { mutableStateOf<ImageBitmap?>(null) }
    // Reloads on every retry; the first piece is preselected.
    LaunchedEffect(chargements.value) {
        etat.value = EtatPieces.Chargement
        etat.value = try {
            val liste = chargerPieces().orEmpty()
            choisie.value = liste.firstOrNull()
            EtatPieces.Pretes(liste)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            EtatPieces.Erreur(e.message ?: e::class.simpleName ?: "Erreur inconnue")
        }
    }
    // First page of the chosen PDF; other files have no preview image.
    LaunchedEffect(choisie.value) {
        apercu.value = null
        val p = choisie.value ?: return@LaunchedEffect
        if (p.estPdf) apercu.value = runCatching { renderPdfFirstPage(p.contenu) }.getOrNull()
    }
    val enPiece = { p: PieceJointeCommande -> PieceJointe(safePdfFileName(p.nomFichier), p.contenu) }
    // A saved piece counts as joined when the mail already holds the same file.
    val ajoutees = (etat.value as? EtatPieces.Pretes)?.pieces.orEmpty()
        .filter { p -> autresPieces.any { memeFichier(it, enPiece(p)) } }
    val ajouter = { p: PieceJointeCommande -> onAutresPieces(enPiece(p)) }
    DialogShell(
        title = titre,
        subtitle = "Double-cliquez une pièce de $libelleBon pour la joindre au mail",
        icon = AppIcons.file,
        onDismiss = onDismiss,
        maxWidth = 1100.dp,
        maxHeight = 820.dp,
        footer = {
            Text(
                "${ajoutees.size} pièce${if (ajoutees.size > 1) "s" else ""} de $libelleBon jointe${if (ajoutees.size > 1) "s" else ""} au mail",
                Modifier.weight(1f), color = textSecondary, fontSize = 12.sp,
            )
            choisie.value?.takeIf { it !in ajoutees }?.let { p ->
                SoftButton("Ajouter au mail", { ajouter(p) }, icon = AppIcons.plus)
            }
            GradientButton("Terminer", onDismiss, icon = AppIcons.check)
        },
    ) {
        ChoixPiecesCorps(libelleBon, etat, chargements) { e ->
            choixPiecesMailDialogContenu(e, ouvrir, ajouter, ajoutees, choisie, apercu)
        }
    }
}

/** Une carte par pièce : un clic la choisit, un double-clic la joint au mail. */
@Composable
private fun choixPiecesMailDialogCorps(
    etat: EtatPieces.Pretes,
    ouvrir: (ByteArray, String, String) -> Unit,
    onAjouter: (PieceJointeCommande) -> Unit,
    ajoutees: List<PieceJointeCommande>,
    choisie: MutableState<PieceJointeCommande?>,
) {
    etat.pieces.forEach { p ->
        CartePiece(
            p, p == choisie.value, { choisie.value = p }, { ouvrirPiece(ouvrir, p) }, null,
            onDoubleClic = { onAjouter(p) }, ajoutee = p in ajoutees,
        )
    }
}

/**
 * Wraps the list body in a `FormSection` whose title carries the document count, so three pieces
 * give "Documents · 3".
 */
@Composable
private fun choixPiecesMailDialogListe(
    etat: EtatPieces.Pretes,
    ouvrir: (ByteArray, String, String) -> Unit,
    onAjouter: (PieceJointeCommande) -> Unit,
    ajoutees: List<PieceJointeCommande>,
    choisie: MutableState<PieceJointeCommande?>,
    modifier: Modifier,
) {
    FormSection("Documents · ${etat.pieces.size}", AppIcons.File, primary, primarySoft, modifier) {
        choixPiecesMailDialogCorps(etat, ouvrir, onAjouter, ajoutees, choisie)
    }
}

@Composable
private fun choixPiecesMailDialogVue(
    choisie: MutableState<PieceJointeCommande?>,
    apercu: MutableState<ImageBitmap?>,
    ouvrir: (ByteArray, String, String) -> Unit,
    modifier: Modifier,
) {
    // Reading both states here makes the preview recompose whenever the selection or its image
    // changes.
    val c = choisie.value; val im = apercu.value
    // Relit la pièce choisie au moment du clic.
    val onOuvrir: () -> Unit = remember {
        { choisie.value?.let { p -> ouvrirPiece(ouvrir, p) } }
    }
    ApercuPiece(p = c, image = im, modifier = modifier, onOuvrir = onOuvrir)
}

/**
 * This is an extension on `BoxWithConstraintsScope` so that `maxWidth` is available for choosing
 * the layout.
 */
@Composable
private fun BoxWithConstraintsScope.choixPiecesMailDialogContenu(
    etat: EtatPieces.Pretes,
    ouvrir: (ByteArray, String, String) -> Unit,
    onAjouter: (PieceJointeCommande) -> Unit,
    ajoutees: List<PieceJointeCommande>,
    choisie: MutableState<PieceJointeCommande?>,
    apercu: MutableState<ImageBitmap?>,
) {
    // The check is strictly greater, so a width of exactly 820dp still gives the stacked layout.
    val large = maxWidth > 820.dp
    if (large) {
        // Deux colonnes : liste à gauche, aperçu à droite.
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // The list takes whatever width is left after the 380dp preview and the 16dp gap, so a
            // 1000dp box leaves it 604dp.
            choixPiecesMailDialogListe(etat, ouvrir, onAjouter, ajoutees, choisie, modifier = Modifier.weight(1f))
            choixPiecesMailDialogVue(choisie, apercu, ouvrir, modifier = Modifier.width(380.dp))
        }
    } else {
        // Colonne : liste en haut, aperçu dessous.
        Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
            // In the stacked layout, both parts span the full width.
            choixPiecesMailDialogListe(etat, ouvrir, onAjouter, ajoutees, choisie, modifier = Modifier.fillMaxWidth())
            choixPiecesMailDialogVue(choisie, apercu, ouvrir, modifier = Modifier.fillMaxWidth())
        }
    }
}
