/*
 * Shows a modal dialog for an order's attachments, with a list on the left, a first-page preview
 * for PDFs on the right, a two-step add flow and a confirmation before deletion. The counter
 * `chargements` drives everything that touches the list: each increment re-runs the load effect,
 * which calls `lire` and replaces `etat`. Adding, deleting, reattaching and retrying all end by
 * incrementing it. While `aAjouter` is non-empty, the body switches to the add phase and loads the
 * file types. The Valid button sends every pending file before the list is reloaded.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.PieceJointeCommande
import com.quaneza.atelierpresto.rememberFileOpener
import com.quaneza.atelierpresto.rememberFilePicker
import com.quaneza.atelierpresto.renderPdfFirstPage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Modale « Pièces jointes » : liste des fichiers de la commande, ajout, aperçu inline pour les PDF.
 *  Réutilise [DialogShell] pour la cohérence visuelle.
 *  - [lire] : charge la liste (relancé à chaque rechargement).
 *  - [ajouter] : envoie un fichier.
 *  - [supprimer] : retire une pièce jointe, après confirmation. */
@Composable
private fun PiecesJointesDialog(
    titre: String,
    contexte: String,
    surCible: String,
    deCible: String,
    lire: suspend () -> List<PieceJointeCommande>,
    ajouter: suspend (nom: String, type: String, commentaire: String, sousDossier: String, contenu: ByteArray) -> Unit,
    supprimer: suspend (cle: String, id: Long) -> Unit,
    onDismiss: () -> Unit,
) {
    // `ouvrir` takes the raw bytes and the file name, and is shared by the list row and the
    // preview module.
    val ouvrir = rememberFileOpener()
    var etat by remember { mutableStateOf<EtatPieces>(EtatPieces.Chargement) }
    var chargements by remember { mutableStateOf(0) }
    var choisie by remember { mutableStateOf<PieceJointeCommande?>(null) }
    var apercu by remember { mutableStateOf<ImageBitmap?>(null) }
    val scope = rememberCoroutineScope()
    // Ajout en deux temps : choix des fichiers, puis saisie de chaque document avant l'envoi.
    var aAjouter by remember { mutableStateOf<List<PieceAAjouter>>(emptyList()) }
    // Only source of ids for pending files, so edits and removals target one entry even when two
    // picked files share a name; picking two files in a row gives ids 0 and 1.
    var compteur by remember { mutableStateOf(0) }
    // Types de fichiers producteur : chargés seulement si l'atelier s'apprête à ajouter.
    // Un changement de rechargementTypes force un nouveau chargement.
    var types by remember { mutableStateOf<EtatListe>(EtatListe.Chargement) }
    var rechargementTypes by remember { mutableStateOf(0) }
    var ajoutEnCours by remember { mutableStateOf(false) }
    var aSupprimer by remember { mutableStateOf<PieceJointeCommande?>(null) }
    var suppressionEnCours by remember { mutableStateOf(false) }
    var erreurSuppression by remember { mutableStateOf<String?>(null) }
    // Le bouton « Ajouter » reste toujours actif : un clic sans tout compléter affiche l'erreur.
    var tentative by remember { mutableStateOf(false) }
    // Each picked file is appended as a pending entry with a type suggested from its name; the
    // first non-empty list also opens the add phase.
    val choisirFichiers = rememberFilePicker { contenu: ByteArray, nom: String ->
        val id = compteur.toLong(); compteur++
        aAjouter = aAjouter + PieceAAjouter(id, nom, suggererType(nom), null, null, true, "non", "", contenu = contenu)
    }
    // Keyed on whether the add phase is open and on `rechargementTypes`. Once `types` is ready,
    // closing and reopening the add phase does not fetch it again; only a retry, which resets it
    // to loading and bumps the counter, forces a new fetch.
    val ajoutOuvert = aAjouter.isNotEmpty()
    LaunchedEffect(ajoutOuvert, rechargementTypes) {
        if (ajoutOuvert && types !is EtatListe.Prete) {
            types = EtatListe.Chargement; types = charger { chargerTypes() }
        }
    }
    // Champs obligatoires manquants : le nom en priorité sur le type.
    val manquantAjout = when {
        aAjouter.any { it.nom.isBlank() } -> "Indiquez le nom de chaque document"
        aAjouter.any { it.type == null } -> "Choisissez le type de chaque document"
        else -> null
    }

    // Runs once on entry and again on every increment of `chargements`. It resets to loading first
    // so the spinner shows during each reload. The first piece is preselected; an empty list
    // leaves `choisie` null.
    LaunchedEffect(chargements) {
        etat = EtatPieces.Chargement
        try {
            val liste = lire()
            choisie = liste.firstOrNull()
            etat = EtatPieces.Pretes(liste)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            // Falls back to the exception's class name, then to a fixed text, so the error panel
            // never shows an empty message.
            etat = EtatPieces.Erreur(e.message ?: e::class.simpleName ?: "Erreur inconnue")
        }
    }

    // Génère l'aperçu du PDF sélectionné (page 1 → bitmap) si l'item change.
    LaunchedEffect(choisie) {
        // Cleared before anything else so the previous item's bitmap is never shown beside a newly
        // selected piece. It stays null for non-PDF pieces, and also when rendering throws, since
        // `runCatching` turns the failure into null.
        apercu = null
        val piece = choisie ?: return@LaunchedEffect
        if (piece.estPdf) {
            apercu = runCatching { renderPdfFirstPage(piece.contenu) }.getOrNull()
        }
    }

    // Null while loading or on error, which drops the piece count from the subtitle; 1 gives "1
    // pièce" and 3 gives "3 pièces".
    val pretes = (etat as? EtatPieces.Pretes)?.pieces
    val nombre = pretes?.size
    DialogShell(
        title = titre,
        subtitle = listOfNotNull(
            contexte.takeIf { it.isNotBlank() },
            nombre?.let { "$it pièce${if (it > 1) "s" else ""}" },
            "portail.example",
        ).joinToString(" · "),
        icon = AppIcons.file,
        onDismiss = onDismiss,
        maxWidth = 1100.dp,
        maxHeight = 820.dp,
        headerExtra = {
            // Bouton « Ajouter » à droite de l'en-tête : ouvre directement le sélecteur de fichiers.
            SecondaryButton("Ajouter", AppIcons.plus, onClick = { choisirFichiers() }, enabled = !ajoutEnCours)
            // Envoi → la liste à jour est rechargée ensuite (spinner entre-temps).
            // Non-complet au détail de CHAQUE document → feedback explicite (pas de clic mort).
            ValidateButton(
                label = if (manquantAjout != null && tentative) "Ajouter" else "Valider",
                enabled = true,
                loading = ajoutEnCours,
                onClick = {
                    if (manquantAjout != null) { tentative = true; return@ValidateButton }
                    ajoutEnCours = true
                    scope.launch {
                        // Waits for all the per-file uploads, which run in parallel, before
                        // clearing the pending list and reloading. Each upload catches its own
                        // failure, so one failed file is logged without cancelling the others, and
                        // the reload still happens.
                        coroutineScope {
                            aAjouter.forEach { p ->
                                launch {
                                    runCatching {
                                        // Names and comments are trimmed before sending; the type
                                        // fallback to an empty string is not reached from this
                                        // click, because a missing type makes `manquantAjout`
                                        // non-null.
                                        ajouter(p.nom.trim(), p.type ?: "", p.commentaire.trim(), p.origine.apiValue, p.contenu)
                                    }.onFailure {
                                        JsLog.e("ajout de pièce jointe « ${p.nom} » impossible : ${it.message}")
                                    }
                                }
                            }
                        }
                        // Emptying the list closes the add phase, and the increment that follows
                        // reloads the server list so newly added files appear.
                        aAjouter = emptyList()
                        chargements++
                        ajoutEnCours = false
                    }
                },
            )
        },
    ) {
        // Contenu limité en largeur (même gabarit que les autres paramètres).
        SettingsContentLayout {
        // Deux colonnes : liste à gauche, aperçu à droite. Les deux côtés occupent toute la
        // hauteur du dialog.
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The add phase takes precedence over the list state, so a pending add hides the list
            // even while it is loading or in error.
            when {
                // Phase « Ajouter » : un champ nom + type + commentaire par fichier (sans liste
                // derrière).
                aAjouter.isNotEmpty() -> AjoutPhase(
                    fichiers = aAjouter,
                    types = types,
                    tentative = tentative,
                    onRetry = { types = EtatListe.Chargement; rechargementTypes++ },
                    onNomChange = { id, nom -> aAjouter = aAjouter.map { if (it.id == id) it.copy(nom = nom) else it } },
                    onTypeChange = { id, type -> aAjouter = aAjouter.map { if (it.id == id) it.copy(type = type) else it } },
                    onOrigineChange = { id, origine -> aAjouter = aAjouter.map { if (it.id == id) it.copy(origine = origine) else it } },
                    onCommentaireChange = { id, c -> aAjouter = aAjouter.map { if (it.id == id) it.copy(commentaire = c) else it } },
                    onRemove = { id -> aAjouter = aAjouter.filterNot { it.id == id } },
                    modifier = Modifier.weight(1f),
                )
                else -> when (val s = etat) {
                    EtatPieces.Chargement -> Box(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) { CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 2.dp) }
                    is EtatPieces.Erreur -> Box(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The retry button just increments `chargements`, reusing the same load
                        // effect.
                        StateMessage(
                            "Chargement impossible",
                            s.message,
                            AppIcons.alertTriangle,
                            AppColors.Danger,
                            action = { RefreshButton { chargements++ } },
                        )
                    }
                    is EtatPieces.Pretes -> when {
                        // The empty state still offers an add button and a drop zone, so a first
                        // attachment can be added without the header button.
                        s.pieces.isEmpty() -> Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Vide : bouton « Ajouter » en tête, puis drop zone pour ajouter un
                            // lien existant depuis une autre commande.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text("Aucune pièce jointe pour l'instant", color = AppColors.PrestigeInkDarkSecondary, fontSize = 12.sp)
                                Spacer(Modifier.weight(1f))
                                SecondaryButton("Ajouter", AppIcons.plus, onClick = { choisirFichiers() })
                            }
                            // Attaching an existing file from elsewhere only triggers a reload;
                            // the drop zone itself performs the attachment.
                            PiecesJointesDepotExterieur(
                                cible = surCible,
                                inclureCible = false,
                                onAttache = { chargements++ },
                            )
                            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                                StateMessage("Aucune pièce jointe", "Glissez-déposez un fichier ici pour l'envoyer.", AppIcons.file)
                            }
                        }
                        else -> Row(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            // Fixed-width list; deleting only records the piece in `aSupprimer`,
                            // which opens the confirmation below, and a reattach reloads the list.
                            PiecesLienRow(
                                pieces = s.pieces,
                                choisie = choisie,
                                onSelect = { choisie = it },
                                onOpen = { ouvrir(it.contenu, it.nom) },
                                onDelete = { aSupprimer = it },
                                onReattach = { chargements++ },
                                cible = surCible,
                                modifier = Modifier.width(340.dp).fillMaxHeight(),
                            )
                            // Shows `apercu` when the effect has rendered one; opening goes
                            // through the same `ouvrir` as the list.
                            PiecesAperçuModule(
                                choisie = choisie,
                                apercu = apercu,
                                onOpen = { p -> ouvrir(p.contenu, p.nom) },
                                modifier = Modifier.weight(1f).fillMaxHeight(),
                            )
                        }
                    }
                }
            }
        }
        }
    }

    // Confirmation avant suppression d'une pièce jointe.
    val pjASupprimer = aSupprimer
    // The captured local keeps a stable non-null piece for the click handlers, even if
    // `aSupprimer` is later cleared.
    if (pjASupprimer != null) {
        AlertDialog(
            onDismissRequest = { if (!suppressionEnCours) { aSupprimer = null; erreurSuppression = null } },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // The flag disables the confirm button and blocks dismissal. The
                            // earlier error is cleared so a retry starts clean.
                            suppressionEnCours = true
                            erreurSuppression = null
                            try {
                                supprimer(pjASupprimer.cle, pjASupprimer.id)
                                // On success, the confirmation closes and the list reloads. On
                                // failure, the dialog stays open with the message, so the user can
                                // retry or cancel.
                                aSupprimer = null
                                chargements++
                            } catch (ce: CancellationException) {
                                // Cancellation is rethrown instead of being shown as a deletion
                                // error.
                                throw ce
                            } catch (e: Throwable) {
                                erreurSuppression = e.message ?: "Suppression impossible"
                            } finally {
                                // Reset in `finally` so the buttons come back after either
                                // outcome.
                                suppressionEnCours = false
                            }
                        }
                    },
                    enabled = !suppressionEnCours,
                ) { Text("Supprimer") }
            },
            dismissButton = {
                TextButton(onClick = { aSupprimer = null; erreurSuppression = null }) { Text("Annuler") }
            },
            icon = { Icon(AppIcons.alertTriangle, contentDescription = null, tint = AppColors.Danger) },
            title = { Text("Supprimer « ${pjASupprimer.nom} » ?") },
            text = {
                Column {
                    // `deCible` is inserted as given, so it must carry its own preposition to read
                    // correctly.
                    Text("Ce document sera retiré $deCible.")
                    erreurSuppression?.let { Text(it, color = AppColors.Danger) }
                }
            },
            shape = RoundedCornerShape(24.dp),
            containerColor = SurfaceCard,
        )
    }
}
