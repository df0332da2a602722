/*
 * Backs the actions of a rod-and-nut item dialog: label printing, saving, accepting a PDF
 * certificate and switching the item type. Printing and saving both build a fresh item from the
 * dialog's many MutableState fields through currentItem. Each then runs a caller-supplied suspend
 * callback in the given scope. Both report failures through the shared saveError state and rethrow
 * cancellation. labelState and saving act as guards against starting a second request while one is
 * pending, and picking a PDF updates several states before rendering a page asynchronously.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.TigeEcrouItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

// ─────────────────────────────────────────────────────────────────────────────
//  Actions : sauvegarde, impression, import PDF
// ─────────────────────────────────────────────────────────────────────────────

internal fun printLabel(
    scope: kotlinx.coroutines.CoroutineScope,
    labelState: MutableState<String?>,
    saveError: MutableState<String?>,
    onPrintLabel: suspend (TigeEcrouItem) -> Unit,
    item: TigeEcrouItem,
    effectiveRepere: String?,
    isTigesEcrous: Boolean,
    quantite: Int,
    noCommande: MutableState<String>,
    dateCommande: MutableState<String>,
    dateLivraison: MutableState<String>,
    site: MutableState<SiteImputation>,
    nuance: MutableState<String>,
    nuanceCode: MutableState<NuanceTigeEcrou>,
    diametre: MutableState<String>,
    longueur: MutableState<String>,
    noExpeditionBl: MutableState<String>,
    noCoulee: MutableState<String>,
    prixHtUniteText: MutableState<String>,
    type: MutableState<String>,
    certifFileName: MutableState<String>,
) {
    // The "…" value doubles as an in-progress marker, so a repeated tap while a print is pending
    // returns without launching another one.
    if (labelState.value == "…") return
    labelState.value = "…"
    saveError.value = null
    scope.launch {
        // The result replaces the marker: a confirmation text on success, or null on failure,
        // which clears the marker so printing can be retried.
        labelState.value = try {
            onPrintLabel(
                currentItem(
                    item = item,
                    noCommande = noCommande,
                    dateCommande = dateCommande,
                    dateLivraison = dateLivraison,
                    quantite = quantite,
                    site = site,
                    nuance = nuance,
                    nuanceCode = nuanceCode,
                    diametre = diametre,
                    longueur = longueur,
                    noExpeditionBl = noExpeditionBl,
                    noCoulee = noCoulee,
                    prixHtUniteText = prixHtUniteText,
                    type = type,
                    certifFileName = certifFileName,
                    effectiveRepere = effectiveRepere,
                    isTigesEcrous = isTigesEcrous,
                ),
            )
            "Étiquette envoyée"
        } catch (e: CancellationException) {
            // Rethrowing lets the coroutine end normally when the scope is cancelled, instead of
            // reporting the cancellation as a print error.
            throw e
        } catch (e: Throwable) {
            saveError.value = "Impression : ${e.message ?: "erreur inconnue"}"
            null
        }
    }
}

internal fun save(
    scope: kotlinx.coroutines.CoroutineScope,
    saving: MutableState<Boolean>,
    dateCommande: MutableState<String>,
    dateLivraison: MutableState<String>,
    saveError: MutableState<String?>,
    item: TigeEcrouItem?,
    effectiveRepere: String?,
    isTigesEcrous: Boolean,
    quantite: Int,
    noCommande: MutableState<String>,
    site: MutableState<SiteImputation>,
    nuance: MutableState<String>,
    nuanceCode: MutableState<NuanceTigeEcrou>,
    diametre: MutableState<String>,
    longueur: MutableState<String>,
    noExpeditionBl: MutableState<String>,
    noCoulee: MutableState<String>,
    prixHtUniteText: MutableState<String>,
    type: MutableState<String>,
    certifFileName: MutableState<String>,
    onSave: suspend (TigeEcrouItem, ByteArray?) -> Unit,
    uploadedPdf: MutableState<ByteArray?>,
) {
    // Blocks a second save while the previous onSave call is still running.
    if (saving.value) return
    // Validation des deux dates (commande, livraison).
    for ((nom, date) in listOf("commande" to dateCommande.value, "livraison" to dateLivraison.value)) {
        // dateError yields a message or null. The first invalid date stops the save, so an invalid
        // order date means the delivery date is never checked.
        val erreur = dateError(date)
        if (erreur != null) {
            saveError.value = "Date de $nom : ${erreur.lowercase()}."
            return
        }
    }
    // The item is built before launching, so the coroutine saves the field values as they were at
    // the click.
    val toSave = currentItem(
        item = item,
        noCommande = noCommande,
        dateCommande = dateCommande,
        dateLivraison = dateLivraison,
        quantite = quantite,
        site = site,
        nuance = nuance,
        nuanceCode = nuanceCode,
        diametre = diametre,
        longueur = longueur,
        noExpeditionBl = noExpeditionBl,
        noCoulee = noCoulee,
        prixHtUniteText = prixHtUniteText,
        type = type,
        certifFileName = certifFileName,
        effectiveRepere = effectiveRepere,
        isTigesEcrous = isTigesEcrous,
    )
    // Set only after validation passes, so a rejected date never leaves the dialog stuck in the
    // saving state.
    saving.value = true
    saveError.value = null
    scope.launch {
        try {
            onSave(toSave, uploadedPdf.value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            saveError.value = e.message ?: "Erreur inconnue"
        } finally {
            // Runs on success, failure and cancellation alike, so the save guard is always
            // released.
            saving.value = false
        }
    }
}

/** Valide l'octet-signature `%PDF` avant d'accepter un fichier comme certificat. */
internal fun onPdfPicked(
    scope: kotlinx.coroutines.CoroutineScope,
    saveError: MutableState<String?>,
    uploadedPdf: MutableState<ByteArray?>,
    uploadedName: MutableState<String?>,
    pdf: MutableState<ByteArray?>,
    certifState: MutableState<CertifState>,
    pageImage: MutableState<ImageBitmap?>,
    bytes: ByteArray,
    fileName: String,
) {
    // Files shorter than four bytes are rejected before decoding, so decodeToString(0, 4) never
    // reads past the array.
    if (bytes.size < 4 || bytes.decodeToString(0, 4) != "%PDF") {
        saveError.value = "« $fileName » n'est pas un fichier PDF."
        return
    }
    saveError.value = null
    // The same array goes to uploadedPdf, which save passes to onSave, and to pdf; the certificate
    // becomes READY before its page image exists.
    uploadedPdf.value = bytes
    uploadedName.value = fileName
    pdf.value = bytes
    certifState.value = CertifState.READY
    // The page render runs asynchronously after all states are set, so pageImage may briefly lag
    // behind the new PDF.
    scope.launch { pickPdfPage(bytes, pageImage) }
}

/** Nuance d'un autre type → nuance valide du type choisi. */
internal fun onTypeChanged(
    type: MutableState<String>,
    nuanceCode: MutableState<NuanceTigeEcrou>,
    existingItems: List<TigeEcrouItem>,
    nuance: MutableState<String>,
    selected: String,
) {
    type.value = selected
    val wantEcrous = selected == "ECROUS"
    // The nuance is reset only when its ecrou flag disagrees with the new type. For example,
    // choosing "ECROUS" while a rod nuance is selected picks the first nut nuance from forType and
    // recomputes its norme through normeFor. A matching nuance is kept unchanged.
    if (nuanceCode.value.ecrou != wantEcrous) {
        nuanceCode.value = NuanceTigeEcrou.forType(wantEcrous).first()
        nuance.value = normeFor(existingItems, nuanceCode.value)
    }
}
