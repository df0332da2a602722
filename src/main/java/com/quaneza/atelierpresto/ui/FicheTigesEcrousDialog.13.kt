/*
 * Renders the tige / écrou sheet column from state objects that the caller owns and passes in.
 * When a sheet is being created, it first shows a repère editor: typing writes the repère and
 * switches it to manual mode, and restoring switches manual mode back off. It then shows a
 * certificate preview whose label is built from the type, size and grade fields. The preview's
 * open action passes the current PDF bytes and a file name to openPdf.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.model.RepereParts

// Colonne de la fiche tige / écrou : éditeur de repère (à la création)
// puis aperçu du certificat, à partir des états passés en paramètre.
@Composable
internal fun FicheTigesEcrousContent(
    isNew: Boolean,
    proposal: RepereParts?,
    isTigesEcrous: Boolean,
    effectiveRepere: String,
    repereDuplicate: Boolean,
    quantite: Int,
    openPdf: (ByteArray, String) -> Unit,
    pickPdf: () -> Unit,
    repereManualState: MutableState<Boolean>,
    repereState: MutableState<String>,
    pageImageState: MutableState<ImageBitmap?>,
    typeState: MutableState<String>,
    diametreState: MutableState<String>,
    longueurState: MutableState<String>,
    nuanceCodeState: MutableState<NuanceTigeEcrou>,
    noCouleeState: MutableState<String>,
    noExpeditionBlState: MutableState<String>,
    certifStateState: MutableState<CertifState>,
    uploadedNameState: MutableState<String?>,
    pdfState: MutableState<ByteArray?>,
    certifFileNameState: MutableState<String>,
    modifier: Modifier,
) {
    // Only repereManual and repere are delegated as var, so the callbacks below write straight
    // into the caller's state; the other fields are only read here.
    var repereManual by repereManualState
    var repere by repereState
    val pageImage by pageImageState
    val type by typeState
    val diametre by diametreState
    val longueur by longueurState
    val nuanceCode by nuanceCodeState
    val noCoulee by noCouleeState
    val noExpeditionBl by noExpeditionBlState
    val certifState by certifStateState
    val uploadedName by uploadedNameState
    val pdf by pdfState
    val certifFileName by certifFileNameState

    // Blank size fields show as "?": with diametre "16" and longueur blank, a tiges-écrous label
    // reads "M16x?" before the grade code, and without isTigesEcrous the length part is left out.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Repère proposé automatiquement, modifiable manuellement avant l'ajout.
        if (isNew) {
            // Une saisie passe le repère en mode manuel.
            val onRepereChange: (String) -> Unit = remember {
                { it: String ->
                    repere = it
                    repereManual = true
                }
            }
            // The editor displays effectiveRepere rather than repere, and onRestore only clears
            // the manual flag, so what shows after restoring depends on the effectiveRepere the
            // caller passes in.
            RepereBuilder(
                proposal = proposal,
                needsLongueur = isTigesEcrous,
                value = effectiveRepere,
                manual = repereManual,
                duplicate = repereDuplicate,
                onValueChange = onRepereChange,
                onRestore = remember { { repereManual = false } },
            )
        }

        // Aperçu du certificat : format différent selon création ou modification.
        CertificatePreview(
            modifier = Modifier.fillMaxWidth(),
            aspectRatio = if (isNew) 1.3f else 0.7070707f,
            page = pageImage,
            designation = "${typeLabel(type)} M${diametre.ifBlank { "?" }}" +
                (if (isTigesEcrous) "x${longueur.ifBlank { "?" }}" else "") +
                " ${nuanceCode.code}",
            quantite = quantite,
            noCoulee = noCoulee,
            noBl = noExpeditionBl,
            state = certifState,
            uploadedName = uploadedName,
            onOpen = remember(openPdf) {
                {
                    // pdf is a delegated local, so its value is read when the click happens, not
                    // when the lambda was remembered under the openPdf key.
                    val bytes = pdf
                    // If no PDF is loaded yet, the click does nothing.
                    if (bytes != null) {
                        // The uploaded file's name is used when present, and certifFileName is the
                        // fallback.
                        val name = uploadedName ?: certifFileName
                        openPdf(bytes, name)
                    }
                }
            },
            onUpload = pickPdf,
        )
    }
}
