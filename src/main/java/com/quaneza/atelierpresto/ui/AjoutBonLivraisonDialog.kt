/*
 * Collects a delivery note for a supplier order (number, reception date, the session user as
 * checker, complete or partial reception, and an optional PDF) and saves it through CcpuApi. The
 * form values live in remembered Compose state. Field errors appear only after the first save
 * click. Saving runs in a coroutine and passes the returned order status to onAjoute. Picker
 * rejections and save failures both go into erreur, which is shown under the form.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quaneza.atelierpresto.localDateTimeFr
import com.quaneza.atelierpresto.rememberPdfOpener
import com.quaneza.atelierpresto.rememberPdfPicker
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.data.Session
import com.quaneza.atelierpresto.model.CommandeFournisseur
import com.quaneza.atelierpresto.model.NouveauBonLivraison
import com.quaneza.atelierpresto.model.StatutCommandeFournisseur
import com.quaneza.atelierpresto.printing.PasDeBlPdf

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Serves as the button label and also as the number value written into the field, so the required
 * number is filled when there is no paper note.
 */
private const val PAS_DE_BL = "Pas de BL"

/**
 * Must match the whole trimmed text and only checks digit counts, so "05/03/2025" passes and
 * "5/3/2025" fails.
 */
private val FORMAT_DATE = Regex("""\d{2}/\d{2}/\d{4}""")

/** Ajout d'un bon de livraison à une commande : N°, date, vérificateur, état et
 *  PDF (optionnel). */
@Composable
fun AjoutBonLivraisonDialog(
    commande: CommandeFournisseur,
    onAjoute: (StatutCommandeFournisseur?) -> Unit,
    onDismiss: () -> Unit
) {
    // Empty when no user is in the session. It is then sent as verificateur unchanged and shown as "—".
    val verificateur = Session.utilisateur?.nomComplet.orEmpty()
    var numero by remember { mutableStateOf("") }
    // Starts from the first component of localDateTimeFr(), and the user can edit it freely.
    var date by remember { mutableStateOf(localDateTimeFr().first) }
    var etat by remember { mutableStateOf(EtatReception.COMPLETE) }
    // Scan du bon papier : le PDF choisi (« Choisir un PDF ») ou un BL généré
    // pour « Pas de BL » ; null = aucun (le PDF est facultatif).
    var pdf by remember { mutableStateOf<Pair<ByteArray, String>?>(null) }
    var erreur by remember { mutableStateOf<String?>(null) }
    // Stays false until the first save click, so an untouched form opens without error messages.
    var tentative by remember { mutableStateOf(false) }
    // Blocks a second submission while a request is running and switches the button label.
    var enCours by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val ouvrirPdf = rememberPdfOpener()
    // Accepts a file only if its first four bytes decode to "%PDF". Files shorter than four bytes
    // are rejected. On rejection the PDF already attached is kept.
    val choisirPdf = rememberPdfPicker { octets, nom ->
        if (octets.size < 4 || octets.decodeToString(0, 4) != "%PDF") {
            erreur = "« $nom » n'est pas un fichier PDF."
        } else {
            erreur = null
            pdf = octets to nom
        }
    }

    // Both messages are recomputed on every recomposition, so they clear as soon as the field
    // becomes valid.
    val erreurNumero = if (tentative && numero.isBlank()) "Obligatoire (« Pas de BL » si aucun)" else null
    val erreurDate = if (tentative && !FORMAT_DATE.matches(date.trim())) "Format jj/mm/aaaa" else null

    DialogShell(
        title = "Nouveau bon de livraison",
        subtitle = "Commande N° ${formatNumeroCommande(commande.numero)} · ${commande.fournisseur.ifBlank { "Fournisseur non renseigné" }}",
        icon = AppIcons.`package`,
        onDismiss = onDismiss,
        maxWidth = 620.dp,
        footer = {
            Spacer(Modifier.weight(1f))
            SoftButton("Annuler", onDismiss, color = textSecondary, bg = surfaceSoft)
            GradientButton(
                if (enCours) "Enregistrement…" else "Enregistrer",
                icon = AppIcons.check,
                onClick = {
                    tentative = true
                    val fichier = pdf
                    if (numero.isNotBlank() && FORMAT_DATE.matches(date.trim()) && !enCours) {
                        // Reached only when the number is non-blank, the date matches and no save
                        // is running. The PDF used is the one captured at click time.
                        erreur = null
                        enCours = true
                        scope.launch {
                            try {
                                // On success the status returned by the API goes to onAjoute. This
                                // dialog does not dismiss itself.
                                onAjoute(CcpuApi.ajouterBonLivraison(
                                    commande.numero,
                                    NouveauBonLivraison(
                                        numero = numero.trim(),
                                        dateReception = date.trim(),
                                        verificateur = verificateur,
                                        partielle = etat == EtatReception.PARTIELLE,
                                        pdf = fichier?.first,
                                        nomFichier = fichier?.second
                                    )
                                ))
                            } catch (e: CancellationException) {
                                // Rethrown so that cancelling the scope, for example when the
                                // dialog leaves composition, is not shown as a save error.
                                throw e
                            } catch (e: Throwable) {
                                // Falls back from the exception message to its class name, then to
                                // a fixed text.
                                erreur = e.message ?: (e::class.simpleName ?: "Erreur inconnue")
                            } finally {
                                // Runs on success, failure and cancellation alike, so the save
                                // button always becomes usable again.
                                enCours = false
                            }
                        }
                    }
                }
            )
        }
    ) {
        PrestoCard(Modifier.fillMaxWidth(), PaddingValues(20.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
                    FormField(
                        "N° bon de livraison", numero, { numero = it }, Modifier.weight(1f),
                        placeholder = "ex. 26111903/2000", error = erreurNumero
                    )
                    // Overwrites any chosen PDF with a generated one named after the order. For
                    // example, order 1234 gives "Pas_de_BL_Cde_1234.pdf".
                    SoftButton(
                        PAS_DE_BL,
                        onClick = {
                            numero = PAS_DE_BL
                            erreur = null
                            pdf = PasDeBlPdf.build() to "Pas_de_BL_Cde_${commande.numero}.pdf"
                        },
                        icon = AppIcons.file, color = statusAttenteText, bg = amberSoft
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    FormField("Date de réception", date, { date = it }, Modifier.weight(1f),
                        placeholder = "jj/mm/aaaa", error = erreurDate)
                    // Read-only with a no-op change handler, so the checker always comes from the
                    // session.
                    FormField(
                        "Vérificateur", verificateur.ifBlank { "—" }, {}, Modifier.weight(1f), readOnly = true
                    )
                }

                Column {
                    Text("Réception", color = textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    // Offers every EtatReception entry. Only PARTIELLE turns into
                    // partielle = true in the request.
                    SegmentedControl(EtatReception.entries, etat, { it.label }, { etat = it })
                }

                Column {
                    Text("Scan du bon de livraison (PDF, facultatif)",
                        color = textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    // With no PDF only the picker button shows. Otherwise the name, view, change
                    // and remove actions show. "Changer" reuses the same picker, so an invalid
                    // replacement keeps the current file.
                    pdf.let { fichier ->
                        if (fichier == null) {
                            SoftButton("Choisir un PDF", choisirPdf, icon = AppIcons.upload)
                        } else {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(AppIcons.file, null, Modifier.size(18.dp), tint = primary)
                                Text(fichier.second, color = textDark, fontSize = 13.sp,
                                    fontWeight = FontWeight.Medium, maxLines = 1,
                                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                                SoftButton("Voir", { ouvrirPdf(fichier.first, fichier.second) },
                                    icon = AppIcons.eye, height = 32.dp)
                                SoftButton("Changer", choisirPdf, icon = AppIcons.upload,
                                    color = textSecondary, bg = surfaceSoft, height = 32.dp)
                                // Clears only the attachment. A "Pas de BL" number stays in the
                                // field.
                                SoftButton("Retirer", { pdf = null }, icon = AppIcons.trash,
                                    color = danger, bg = dangerSoft, height = 32.dp)
                            }
                        }
                    }
                }

                // Cleared by a valid pick, by "Pas de BL" and at the start of each accepted save.
                erreur?.let { Text(it, color = danger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
            }
        }
    }
}
