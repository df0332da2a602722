/*
 * Lays out the content of the price-request sending dialog inside a BoxWithConstraints, picking
 * one of three layouts from the space available, and shows the mail attachment picker on top while
 * choixPieces is true. The form and the PDF preview are each built once as composable lambdas and
 * then placed in whichever layout applies. All state is hoisted MutableState from the caller,
 * passed straight through, so the form, preview and picker all read and write the same values.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mohamedrejeb.richeditor.model.RichTextState
import androidx.compose.ui.graphics.ImageBitmap
import com.quaneza.atelierpresto.model.ContactMail
import com.quaneza.atelierpresto.model.PieceJointe

// Contenu du dialogue d'envoi de la demande de prix, disposé selon la place disponible,
// plus le sélecteur de pièces du mail quand il est ouvert.
@Composable
internal fun BoxWithConstraintsScope.envoiDemandePrixDialogContent(
    idDemande: Long,
    erreurDestinataires: String?,
    message: RichTextState,
    destinataires: MutableState<List<String>>,
    erreurEnvoi: MutableState<String?>,
    saisieDestinataires: MutableState<String>,
    liste: List<String>,
    suggestions: MutableState<List<ContactMail>>,
    objet: MutableState<String>,
    piece: PieceJointe?,
    ouvrirPdf: (ByteArray, String) -> Unit,
    erreurPdf: MutableState<String?>,
    chargements: MutableState<Int>,
    autresPieces: MutableState<List<PieceJointe>>,
    choixPieces: MutableState<Boolean>,
    apercu: MutableState<ImageBitmap?>,
) {
    // Adaptation à la taille du dialogue :
    // - grand écran (> 900 dp) : formulaire + PDF côte à côte, sur toute la hauteur dès 560 dp ;
    // - sinon : formulaire seul, défilable.
    val large = maxWidth > 900.dp
    // For example, 1000 × 600 dp gives large and remplir (side by side, full height); 1000 × 500
    // dp gives large only (the whole row scrolls); 800 dp wide gives the single scrolling column.
    val remplir = large && maxHeight >= 560.dp

    // Kept as a lambda so the identical form call can sit in every branch; remplir lets the form
    // know it is in the full-height layout.
    val formulaire: @Composable ColumnScope.() -> Unit = {
        sectionsMessageEtPieceJointe(
            remplir = remplir,
            erreurDestinataires = erreurDestinataires,
            message = message,
            destinataires = destinataires,
            erreurEnvoi = erreurEnvoi,
            saisieDestinataires = saisieDestinataires,
            liste = liste,
            suggestions = suggestions,
            objet = objet,
            piece = piece,
            ouvrirPdf = ouvrirPdf,
            erreurPdf = erreurPdf,
            chargements = chargements,
            autresPieces = autresPieces,
            choixPieces = choixPieces,
        )
    }

    val apercuPdf: @Composable () -> Unit = {
        apercuPieceJointe(piece, apercu, erreurPdf)
    }

    when {
        // Form and preview both stretch to the full height here, and only the preview column
        // scrolls on its own, so a tall PDF does not move the form.
        remplir -> Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives the form all the width the preview does not take.
            Column(
                Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) { formulaire() }
            Column(
                Modifier.fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) { apercuPdf() }
        }
        // Below 560 dp of height the whole row scrolls instead, so form and preview move together
        // and neither column is stretched to the height.
        large -> Row(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) { formulaire() }
            // The preview sits directly in the row at its own size, beside the weighted form.
            apercuPdf()
        }
        else -> Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            formulaire()
        }
    }

    // Sélecteur de pièces du mail, affiché tant que choixPieces est vrai.
    if (choixPieces.value) {
        // Keyed on idDemande so the loader lambda stays the same across recompositions and is
        // rebuilt only for another request.
        val chargerPieces = remember(idDemande) { ChargerPiecesJointesCommande(idDemande) }
        val autres = autresPieces.value
        // Reads autresPieces at call time and appends p at the end, unless the same file is
        // already joined.
        val ajouterAutres = remember { { p: PieceJointe -> ajouterPieceSiNouvelle(autresPieces, p) } }
        // Clearing choixPieces is enough to close: the picker leaves the composition on the next
        // recomposition.
        val fermerChoix = remember { { choixPieces.value = false } }
        ChoixPiecesMailDialog(
            titre = "Pièces de la demande de prix N° $idDemande",
            libelleBon = "cette demande de prix",
            chargerPieces = chargerPieces,
            autresPieces = autres,
            onAutresPieces = ajouterAutres,
            onDismiss = fermerChoix,
        )
    }
}
