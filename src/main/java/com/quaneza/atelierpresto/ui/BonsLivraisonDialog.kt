/*
 * Shows a modal listing the delivery notes of one supplier order, with a state for error, loading,
 * empty or a table. A LaunchedEffect loads the notes through CcpuApi and is keyed on the order
 * number and the essai counter, so both the retry button and a successful addition reload the
 * list. Each row is drawn by LigneBonLivraison, which passes the PDF bytes back up so the dialog
 * can build a file name with the order number and open it. Adding a note goes through
 * AjoutBonLivraisonDialog, and any status it returns is forwarded to onStatutCommande.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.BonLivraison
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.StatutCommandeFournisseur
import com.quaneza.atelierpresto.rememberPdfOpener
import com.quaneza.atelierpresto.safePdfFileName

import java.util.concurrent.CancellationException

@Composable
fun BonsLivraisonDialog(
    commande: CommandeFournisseur,
    onStatutCommande: (StatutCommandeFournisseur) -> Unit,
    onDismiss: () -> Unit,
    ajoutPossible: Boolean = true,
) {
    // A null bons means either still loading or failed, so erreur is what tells the two apart.
    var bons by remember { mutableStateOf<List<BonLivraison>?>(null) }
    var erreur by remember { mutableStateOf<String?>(null) }
    var essai by remember { mutableStateOf(0) }
    var ajoutOuvert by remember { mutableStateOf(false) }
    val ouvrirPdf = rememberPdfOpener()

    // Incrémenter essai relance le chargement.
    LaunchedEffect(commande.numero, essai) {
        // Both values are cleared before each load so a retry shows the loading text rather than a
        // stale list or the previous error.
        erreur = null
        bons = null
        try {
            bons = CcpuApi.bonsLivraisonCommande(commande.numero)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Falls back from the message to the exception's class name, then to a fixed text, so
            // the error panel never gets a null.
            erreur = e.message ?: e::class.simpleName ?: "Erreur inconnue"
        }
    }

    // With a blank supplier and one loaded note this gives "Fournisseur non renseigné · 1 bon de
    // livraison"; while loading the second part is "Chargement…".
    val sousTitre = buildList {
        if (commande.fournisseur.isNotBlank()) add(commande.fournisseur) else add("Fournisseur non renseigné")
        add(bons?.let { "${it.size} bon${if (it.size > 1) "s" else ""} de livraison" } ?: "Chargement…")
    }.joinToString(" · ")

    DialogShell(
        title = "Bons de livraison · N° ${formatNumeroCommande(commande.numero)}",
        subtitle = sousTitre,
        icon = AppIcons.`package`,
        onDismiss = onDismiss,
        maxWidth = 1100.dp,
        maxHeight = 720.dp,
        footer = {
            Spacer(Modifier.weight(1f))
            SoftButton("Fermer", onDismiss, textColor = textSecondary, bg = surfaceSoft)
            if (ajoutPossible) {
                // The button only raises the flag, and the add dialog is composed at the end of
                // this function while the flag is true.
                GradientButton("Ajouter un bon de livraison", { ajoutOuvert = true }, icon = AppIcons.plus)
            }
        },
    ) {
        PrestoCard(Modifier.fillMaxWidth()) {
            // Copied into a local so it can be smart-cast to non-null after the null branch, which
            // the delegated state property does not allow.
            val liste = bons
            // The error is checked first because bons is also null after a failed load, and that
            // case would otherwise show as loading forever.
            when {
                erreur != null -> Column(
                    Modifier.fillMaxWidth().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("Chargement des bons de livraison impossible", color = danger, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text(erreur.orEmpty(), color = textSecondary, fontSize = 13.sp)
                    Spacer(Modifier.height(12.dp))
                    SoftButton("Réessayer", { essai++ }, icon = AppIcons.reset)
                }
                liste == null -> Text(
                    "Chargement…",
                    color = textMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                )
                liste.isEmpty() -> Text(
                    "Aucun bon de livraison pour cette commande.",
                    color = textMuted,
                    fontSize = 13.sp,
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                )
                else -> {
                    // The column weights and the 110 dp spacer match those in LigneBonLivraison,
                    // so the headers line up with the cells below.
                    TableHeaderRow {
                        CellText("N° BL", Modifier.weight(1.4f), fontWeight = FontWeight.SemiBold)
                        CellText("Ajouté le", Modifier.weight(0.9f), fontWeight = FontWeight.SemiBold)
                        CellText("Vérificateur", Modifier.weight(1.3f), fontWeight = FontWeight.SemiBold)
                        CellText("Approbateur", Modifier.weight(1.3f), fontWeight = FontWeight.SemiBold)
                        CellText("Approuvé le", Modifier.weight(0.9f), fontWeight = FontWeight.SemiBold)
                        CellText("État", Modifier.weight(0.9f), fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.width(110.dp))
                    }
                    Column(Modifier.fillMaxWidth()) {
                        // Odd indices, meaning the second, fourth and so on, get the alternate
                        // background.
                        liste.forEachIndexed { i, bl ->
                            val alterne = i % 2 == 1
                            // The name falls back to the note's id when its number is blank. For
                            // example, with id 42 and order 7 it gives "BL_42_Cde_7.pdf" before it
                            // is passed to safePdfFileName.
                            LigneBonLivraison(bl, alterne) { pdf ->
                                ouvrirPdf(pdf, safePdfFileName("BL_${bl.numero.ifBlank { bl.id.toString() }}_Cde_${commande.numero}.pdf"))
                            }
                            // Dividers only go between rows, not after the last one.
                            if (i < liste.lastIndex) HorizontalDivider(color = line)
                        }
                    }
                }
            }
        }
    }

    // After an addition the dialog closes and essai is bumped to reload. The nullable status is
    // passed on only when it is present.
    if (ajoutOuvert) {
        AjoutBonLivraisonDialog(
            commande = commande,
            onDismiss = { ajoutOuvert = false },
            onAjoute = { statut ->
                ajoutOuvert = false
                essai++
                statut?.let(onStatutCommande)
            },
        )
    }
}

@Composable
private fun LigneBonLivraison(bl: BonLivraison, alterne: Boolean, onPdf: (ByteArray) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (alterne) Modifier.background(tableRowAlternate) else Modifier)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CellText(bl.numero, Modifier.weight(1.4f), fontWeight = FontWeight.SemiBold)
        CellText(bl.dateAjout, Modifier.weight(0.9f))
        CellText(bl.verificateur, Modifier.weight(1.3f))
        CellText(bl.approbateur, Modifier.weight(1.3f))
        CellText(bl.dateApprobation, Modifier.weight(0.9f))
        Box(Modifier.weight(0.9f)) {
            // A blank state leaves the cell empty. A partial delivery uses the amber waiting
            // colours, and any other state uses the conforming colours.
            if (bl.etat.isBlank()) {
                CellText("")
            } else if (bl.partielle) {
                Pill(bl.etat, statusAttenteText, amberSoft, Modifier, true)
            } else {
                Pill(bl.etat, statusConformeText, mintSoft, Modifier, true)
            }
        }
        Box(Modifier.width(110.dp)) {
            // Read into a local so the lambda captures a non-null value after the check.
            val pdf = bl.pdf
            if (pdf != null) {
                SoftButton(
                    "Voir", { onPdf(pdf) },
                    icon = AppIcons.eye,
                    height = 32.dp,
                )
            } else {
                CellText("")
            }
        }
    }
}
