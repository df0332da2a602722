/*
 * Wraps one order's attachment calls to CcpuApi (list, add, delete) as suspend lambdas bound to
 * the order id, then hands them to the shared PiecesJointesDialog along with a title and wording.
 * Each lambda is remembered with idCommande as its key, so it is rebuilt only when the order
 * changes.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.PieceJointeCommande
import com.quaneza.atelierpresto.rememberFileOpener
import com.quaneza.atelierpresto.rememberFilePicker
import com.quaneza.atelierpresto.renderPdfFirstPage
import java.util.concurrent.CancellationException

/** Extensions d'images reconnues. */
private val EXTENSIONS_IMAGE = setOf("png", "jpg", "jpeg", "gif", "bmp", "webp")

/**
 * Pièces jointes d'une commande : construit le titre et les actions
 * (lecture, ajout, suppression) puis les confie à PiecesJointesDialog.
 */
@Composable
fun PiecesJointesCommandeDialog(
    idCommande: Long,
    fournisseur: String,
    onDismiss: () -> Unit,
) {
    val titre = "Pièces jointes · commande N° ${formatNumeroCommande(idCommande.toInt())}"
    val fetch = remember(idCommande) {
        suspend { CcpuApi.piecesJointesCommande(idCommande) } as suspend () -> List<PieceJointeCommande>
    }
    // The caller supplies login, name, type, extension and bytes in that order; the order id comes
    // from the closure.
    val ajouter = remember<suspend (String, String, String, String, ByteArray) -> Unit>(idCommande) {
        { login: String, nom: String, type: String, ext: String, contenu: ByteArray ->
            CcpuApi.ajouterPieceJointeCommande(login, idCommande, nom, type, ext, contenu)
        }
    }
    // Only login and the piece id come from the dialog.
    val supprimer = remember<suspend (String, Long) -> Unit>(idCommande) {
        { login: String, idPiece: Long ->
            CcpuApi.supprimerPieceJointeCommande(login, idCommande, idPiece)
        }
    }
    // The arguments are positional, so their order must match PiecesJointesDialog's parameters.
    PiecesJointesDialog(
        titre,
        fournisseur,
        "cette commande",
        "de la commande",
        fetch,
        ajouter,
        supprimer,
        onDismiss,
    )
}

/**
 * Modale « Pièces jointes » d'une commande ou d'une demande de prix : liste des documents et aperçu
 * de celui choisi, ajout en deux temps (choix des fichiers, puis nom et type de chacun avant
 * l'enregistrement), ouverture, et suppression après confirmation. Chaque changement enregistré
 * incrémente `chargements`, ce qui relit la liste par [lire].
 */
@Composable
internal fun PiecesJointesDialog(
    titre: String,
    contexte: String,
    surCible: String,
    deCible: String,
    lire: suspend () -> List<PieceJointeCommande>,
    ajouter: suspend (login: String, nom: String, type: String, extension: String, contenu: ByteArray) -> Unit,
    supprimer: suspend (login: String, idPiece: Long) -> Unit,
    onDismiss: () -> Unit,
) {
    val ouvrir = rememberFileOpener()
    val scope = rememberCoroutineScope()
    val etat = remember { mutableStateOf<EtatPieces>(EtatPieces.Chargement) }
    val chargements = remember { mutableStateOf(0) }
    val choisie = remember { mutableStateOf<PieceJointeCommande?>(null) }
    val apercu = remember { mutableStateOf<ImageBitmap?>(null) }
    val aAjouter = remember { mutableStateOf<List<PieceAAjouter>>(emptyList()) }
    val compteur = remember { mutableStateOf(0) }
    val types = remember { mutableStateOf<EtatListe>(EtatListe.Chargement) }
    val rechargementTypes = remember { mutableStateOf(0) }
    val ajoutEnCours = remember { mutableStateOf(false) }
    val tentative = remember { mutableStateOf(false) }
    val aSupprimer = remember { mutableStateOf<PieceJointeCommande?>(null) }
    val suppressionEnCours = remember { mutableStateOf(false) }
    val erreurSuppression = remember { mutableStateOf<String?>(null) }
    val choisirFichiers = rememberFilePicker { octets, nom -> ajouterFichier(compteur, aAjouter, octets, nom) }
    // Champs obligatoires manquants : le nom en priorité sur le type.
    val manquantAjout = when {
        aAjouter.value.any { it.nom.isBlank() } -> "Indiquez le nom de chaque document"
        aAjouter.value.any { it.type == null } -> "Choisissez le type de chaque document"
        else -> null
    }

    LaunchedEffect(chargements.value) {
        etat.value = EtatPieces.Chargement
        etat.value = try {
            val liste = lire()
            choisie.value = liste.firstOrNull { it.idPiece == choisie.value?.idPiece } ?: liste.firstOrNull()
            EtatPieces.Pretes(liste)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            EtatPieces.Erreur(e.message ?: e::class.simpleName ?: "Erreur inconnue")
        }
    }
    // Types de document : chargés à l'ouverture de la phase d'ajout, et à chaque « Réessayer ».
    val ajoutOuvert = aAjouter.value.isNotEmpty()
    LaunchedEffect(ajoutOuvert, rechargementTypes.value) {
        if (!ajoutOuvert || types.value is EtatListe.Prete) return@LaunchedEffect
        types.value = EtatListe.Chargement
        types.value = try {
            EtatListe.Prete(ChargementTypesPiecesJointes()())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            EtatListe.Erreur(e.message ?: e::class.simpleName ?: "Erreur inconnue")
        }
    }
    // Aperçu de la pièce choisie : première page d'un PDF, ou l'image elle-même.
    LaunchedEffect(choisie.value) {
        apercu.value = null
        val p = choisie.value ?: return@LaunchedEffect
        apercu.value = runCatching {
            if (p.estPdf) renderPdfFirstPage(p.contenu)
            else if (p.extension.lowercase() in EXTENSIONS_IMAGE)
                org.jetbrains.skia.Image.makeFromEncoded(p.contenu).toComposeImageBitmap()
            else null
        }.getOrNull()
    }

    val nombre = (etat.value as? EtatPieces.Pretes)?.pieces?.size
    DialogShell(
        titre,
        listOfNotNull(contexte.takeIf { it.isNotBlank() }, nombre?.let { "$it pièce${if (it > 1) "s" else ""}" })
            .joinToString(" · "),
        AppIcons.file,
        onDismiss,
        1100.dp,
        820.dp,
        footer = {
            boutonsPiecesJointes(
                choisirFichiers, manquantAjout, onDismiss, scope, ajouter, tentative, chargements, aAjouter, ajoutEnCours,
            )
        },
    ) {
        PiecesJointesDialogContent(
            choisirFichiers, surCible, aAjouter, types, tentative, rechargementTypes, etat, chargements, ouvrir,
            choisie, aSupprimer, apercu,
        )
    }

    // Confirmation avant suppression d'une pièce jointe.
    aSupprimer.value?.let { p ->
        AlertDialog(
            onDismissRequest = { if (!suppressionEnCours.value) { aSupprimer.value = null; erreurSuppression.value = null } },
            confirmButton = { SuppressionButton(scope, supprimer, p, suppressionEnCours, erreurSuppression, aSupprimer, chargements) },
            dismissButton = { AnnulerButton(aSupprimer, erreurSuppression) },
            icon = { IconTile(AppIcons.trash, danger, dangerSoft) },
            title = { SupprimerTitre(p) },
            text = {
                Column {
                    Text("Ce document sera retiré $deCible.", color = textSecondary)
                    erreurSuppression.value?.let { Text(it, color = danger) }
                }
            },
            containerColor = surfaceCard,
        )
    }
}
