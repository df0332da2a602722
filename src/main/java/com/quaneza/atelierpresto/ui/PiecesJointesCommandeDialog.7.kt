/*
 * Supports a Compose dialog where the user picks files, queues them as pending attachments and
 * saves them to an order or a price request. The queue is a MutableState list of PieceAAjouter.
 * Each helper writes a new list instead of changing the old one, and matches entries by their cle.
 * ajouterFichier takes each new key from a shared counter state. The button row reads the attempt
 * and sending flags to choose its warning and labels, and starts the upload through EnregistrerAjoutsAction.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.model.PieceJointeCommande
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun RowScope.boutonsPiecesJointes(
    choisirFichiers: () -> Unit,
    manquantAjout: String?,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    ajouter: suspend (String, String, String, String, ByteArray) -> Unit,
    tentativeState: MutableState<Boolean>,
    chargements: MutableState<Int>,
    aAjouter: MutableState<List<PieceAAjouter>>,
    ajoutEnCoursState: MutableState<Boolean>,
) {
            SoftButton("Ajouter des documents", choisirFichiers, icon = AppIcons.plus)
            // avertissement en flux (se replie sur plusieurs lignes)
            if (manquantAjout != null && lireTentative(tentativeState))
                Text(manquantAjout, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    color = danger, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f))
            else Spacer(Modifier.weight(1f))
            SoftButton("Actualiser",
                remember { { ecrireChargements(chargements, lireChargements(chargements) + 1) } },
                icon = AppIcons.reset, color = textSecondary, background = surfaceSoft)
            // With nothing queued, "Fermer" is the primary gradient button; once files are queued
            // it becomes a soft secondary button beside the save button.
            if (lireAAjouter(aAjouter).isEmpty()) {
                GradientButton("Fermer", onDismiss, icon = AppIcons.check)
            } else {
                SoftButton("Fermer", onDismiss, color = textSecondary, background = surfaceSoft)
                val n = lireAAjouter(aAjouter).size
                // The label pluralises on n: 1 gives "Enregistrer 1 document" and 3 gives
                // "Enregistrer 3 documents"; while sending it shows "Envoi…".
                GradientButton(
                    if (lireAjoutEnCours(ajoutEnCoursState)) "Envoi…"
                    else "Enregistrer $n document" + if (n > 1) "s" else "",
                    remember(manquantAjout, scope, ajouter) {
                        // The click action is rebuilt only when manquantAjout, scope or ajouter
                        // change; the state holders it receives are read when it runs.
                        EnregistrerAjoutsAction(manquantAjout, scope, tentativeState, ajoutEnCoursState, aAjouter,
                            ajouter, chargements)
                    },
                    icon = AppIcons.upload)
            }
}

/** Remplace la pièce de même clé par sa version mise à jour. */
internal fun mettreAJourPiece(aAjouter: MutableState<List<PieceAAjouter>>, maj: PieceAAjouter) {
    // map keeps the list order and length; if no entry has the same cle, the list content is
    // unchanged.
    ecrireAAjouter(aAjouter, lireAAjouter(aAjouter).map { if (it.cle == maj.cle) maj else it })
}

internal fun retirerPiece(aAjouter: MutableState<List<PieceAAjouter>>, p: PieceAAjouter) {
    // Every entry sharing the cle is dropped; an unknown piece leaves the content unchanged.
    ecrireAAjouter(aAjouter, lireAAjouter(aAjouter).filterNot { it.cle == p.cle })
}

/**
 * Shows the extra spacing and primary add button only while the queue is empty, and produces Unit
 * otherwise.
 */
@Composable
internal fun ColumnScope.aucunePiece(
    choisirFichiers: () -> Unit,
    aAjouter: MutableState<List<PieceAAjouter>>,
) = if (lireAAjouter(aAjouter).isEmpty()) {
            Spacer(Modifier.height(16.dp))
            GradientButton("Ajouter des documents", choisirFichiers, icon = AppIcons.plus)
        } else Unit

private fun cartePieceBord(bordState: State<Color>): Color {
    val bord by bordState
    return bord
}

internal fun ajouterFichier(
    compteur: MutableState<Int>,
    aAjouter: MutableState<List<PieceAAjouter>>,
    octets: ByteArray,
    nomFichier: String,
) {
        // The counter is incremented before it is read, so the new value becomes this piece's cle.
        ecrireCompteur(compteur, lireCompteur(compteur) + 1)
        // le libellé s'initialise au nom de fichier sans extension
        val point = nomFichier.lastIndexOf('.')
        // "Devis.final.PDF" splits at the last dot into "Devis.final" and "PDF", then the
        // extension becomes "pdf"; ".env" has its dot at 0, so the whole name is kept with an
        // empty extension.
        val (nom, ext) = if (point > 0) nomFichier.substring(0, point) to nomFichier.substring(point + 1)
                         else nomFichier to ""
        ecrireAAjouter(aAjouter, lireAAjouter(aAjouter) + PieceAAjouter(lireCompteur(compteur), nom.trim(), ext.trim().lowercase(), octets))
}

private fun choisirPiece(p: PieceJointeCommande, choisie: MutableState<PieceJointeCommande?>) { ecrireChoisie(choisie, p) }

private fun ouvrir(p: PieceJointeCommande, ouvrir: (ByteArray, String, String) -> Unit) = ouvrirPiece(ouvrir, p)

private fun demanderSuppression(p: PieceJointeCommande, aSupprimer: MutableState<PieceJointeCommande?>) {
    ecrireASupprimer(aSupprimer, p)
}
