/*
 * Compose dialog for creating or editing a tige/écrou item: each form field is held in a
 * remembered MutableState seeded from `item`, or from empty defaults when `item` is null, and handed
 * to the form sections, the certificate column and the footer actions. On open, a saved item's full
 * record and 3.1 certificate are loaded. `recupererCommande` validates the typed order number and
 * then fetches its lines through `CcpuApi` in a coroutine. A single matching line is applied
 * directly; otherwise every line is stored in `lignesAChoisir` so one can be picked. `currentItem`
 * turns the current field values into a `TigeEcrouItem`.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.data.lignesCommande
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.renderPdfFirstPage
import com.quaneza.atelierpresto.rememberPdfOpener
import com.quaneza.atelierpresto.rememberPdfPicker
import com.quaneza.atelierpresto.model.LigneCommande
import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.model.RepereGenerator
import com.quaneza.atelierpresto.model.TigeEcrouItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun FicheTigesEcrousDialog(
    onDismiss: () -> Unit,
    onSave: suspend (TigeEcrouItem, ByteArray?) -> Unit,
    isTigesEcrous: Boolean,
    item: TigeEcrouItem? = null,
    existingItems: List<TigeEcrouItem> = emptyList(),
    onPrintLabel: (suspend (TigeEcrouItem) -> Unit)? = null,
) {
    // The scope follows the composition, so a pending order fetch is cancelled when the dialog
    // leaves it.
    val scope = rememberCoroutineScope()

    // Keyed on `item`, so passing a different item resets every field to that item's values.
    val noCommande = remember(item) { mutableStateOf(item?.noCommande ?: "") }
    val dateCommande = remember(item) { mutableStateOf(item?.dateCommande ?: "") }
    val dateLivraison = remember(item) { mutableStateOf(item?.dateLivraison ?: "") }
    val site = remember(item) { mutableStateOf(item?.site ?: SiteImputation.SAINT_ROMAIN) }
    // A blank free-text nuance is replaced by `nuanceCode.label` when the item is built.
    val nuance = remember(item) { mutableStateOf(item?.nuance ?: "") }
    val nuanceCode = remember(item) {
        mutableStateOf(item?.nuanceCode ?: NuanceTigeEcrou.forType(!isTigesEcrous).first())
    }
    // A leading unit prefix is stripped when the item is built, so "M12" is stored as "12".
    val diametre = remember(item) { mutableStateOf(item?.diametre ?: "") }
    val longueur = remember(item) { mutableStateOf(item?.longueur ?: "") }
    val noExpeditionBl = remember(item) { mutableStateOf(item?.noExpeditionBl ?: "") }
    val noCoulee = remember(item) { mutableStateOf(item?.noCoulee ?: "") }
    val prixHtUniteText = remember(item) { mutableStateOf(item?.prixHtUnite?.toString() ?: "") }
    val type = remember(item) { mutableStateOf(item?.type ?: if (isTigesEcrous) "TIGES_ECROUS" else "ECROUS") }
    val certifFileName = remember(item) { mutableStateOf(item?.certifFileName ?: "") }
    val quantiteText = remember(item) { mutableStateOf(item?.quantite?.toString() ?: "") }

    // Récupération via le n° de commande
    val commandeLoading = remember(item) { mutableStateOf(false) }
    // The Boolean marks success; every message set here uses false for an error, and null hides
    // the message.
    val commandeMessage = remember(item) { mutableStateOf<Pair<Boolean, String>?>(null) }

    // Sélection de ligne quand la commande ne désigne pas une seule ligne
    val lignesAChoisir = remember(item) { mutableStateOf<List<LigneCommande>?>(null) }

    // Certificat 3.1, repère, impression et enregistrement
    val certifState = remember(item) { mutableStateOf(CertifState.NONE) }
    val pdf = remember(item) { mutableStateOf<ByteArray?>(null) }
    val pageImage = remember(item) { mutableStateOf<ImageBitmap?>(null) }
    val uploadedPdf = remember(item) { mutableStateOf<ByteArray?>(null) }
    val uploadedName = remember(item) { mutableStateOf<String?>(null) }
    val repere = remember(item) { mutableStateOf(item?.repere ?: "") }
    // Repère saisi à la main : on ne l'écrase plus.
    val repereManual = remember(item) { mutableStateOf(false) }
    val labelState = remember(item) { mutableStateOf<String?>(null) }
    val saving = remember(item) { mutableStateOf(false) }
    val saveError = remember(item) { mutableStateOf<String?>(null) }

    // The type chosen in the dialog decides whether the rod length is asked for.
    val tigesEcrous = type.value == "TIGES_ECROUS"
    val isNew = item == null
    val quantite = quantiteText.value.trim().toIntOrNull() ?: 0
    val proposal = RepereGenerator.propose(existingItems, type.value, diametre.value, nuanceCode.value, site.value, longueur.value)
    val effectiveRepere = if (!isNew || repereManual.value) repere.value else proposal?.full ?: ""
    val repereDuplicate = effectiveRepere.isNotBlank() &&
        existingItems.any { it.id != item?.id && it.repere.equals(effectiveRepere.trim(), ignoreCase = true) }

    // Fiche complète et certificat d'un lot enregistré : la liste ne porte ni BL, ni coulée, ni prix.
    LaunchedEffect(item) {
        if (item == null || CcpuApi.apiIdOf(item) == null) return@LaunchedEffect
        certifState.value = CertifState.LOADING
        try {
            val certif = CcpuApi.certifTigeEcrou(item)
                ?: run { certifState.value = CertifState.NONE; return@LaunchedEffect }
            noExpeditionBl.value = certif.item.noExpeditionBl
            noCoulee.value = certif.item.noCoulee
            prixHtUniteText.value = certif.item.prixHtUnite.toString()
            certifFileName.value = certif.item.certifFileName
            pdf.value = certif.pdf
            certifState.value = if (certif.pdf != null) CertifState.READY else CertifState.NONE
            certif.pdf?.let { pickPdfPage(it, pageImage) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            certifState.value = CertifState.ERROR
        }
    }

    val openPdf = rememberPdfOpener()
    val pickPdf = rememberPdfPicker { bytes, name ->
        onPdfPicked(scope, saveError, uploadedPdf, uploadedName, pdf, certifState, pageImage, bytes, name)
    }
    DialogShell(
        title = if (isNew) "Nouvelle fiche" else "Fiche ${item?.repere}",
        subtitle = "${typeLabel(type.value)} · ${site.value.label}",
        icon = typeIcon(type.value),
        onDismiss = onDismiss,
        maxWidth = 1120.dp,
        alertVisible = saveError.value != null,
        alertText = saveError.value ?: "",
        footer = {
            footerButtons(
                onPrintLabel, scope, item, effectiveRepere, tigesEcrous, quantite, onDismiss, onSave, labelState,
                saveError, noCommande, dateCommande, dateLivraison, site, nuance, nuanceCode, diametre, longueur,
                noExpeditionBl, noCoulee, prixHtUniteText, type, certifFileName, saving, uploadedPdf,
            )
        },
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            formSections(
                isNew, repereDuplicate, tigesEcrous, repere, diametre, longueur, quantiteText, site,
                type.value == "ECROUS", nuanceCode, existingItems, nuance,
                quantite * (prixHtUniteText.value.toDoubleFr() ?: 0.0), scope, noCommande, commandeMessage,
                commandeLoading, type, prixHtUniteText, noExpeditionBl, dateCommande, dateLivraison, lignesAChoisir,
                noCoulee, Modifier.weight(1.3f),
            )
            FicheTigesEcrousContent(
                isNew, proposal, tigesEcrous, effectiveRepere, repereDuplicate, quantite, openPdf, pickPdf,
                repereManual, repere, pageImage, type, diametre, longueur, nuanceCode, noCoulee, noExpeditionBl,
                certifState, uploadedName, pdf, certifFileName, Modifier.weight(1f),
            )
        }
    }
    lignesAChoisir.value?.let { lignes ->
        ChoixLigneCommandeDialog(
            noCommande.value.trim(), lignes, type.value, diametre.value, nuanceCode.value,
            onChoose = { ligne ->
                onLigneSelected({ l, main ->
                    appliquerLigne(
                        l, main, tigesEcrous, quantiteText, prixHtUniteText, noExpeditionBl, dateCommande,
                        dateLivraison, type, diametre, nuanceCode, nuance, existingItems, commandeMessage,
                    )
                }, lignesAChoisir, ligne)
            },
            onDismiss = { lignesAChoisir.value = null },
        )
    }
}

// Lit les lignes de la commande saisie : une seule ligne correspondante est
// appliquée directement, sinon toutes les lignes sont proposées au choix.
internal fun recupererCommande(
    scope: CoroutineScope,
    noCommande: MutableState<String>,
    commandeMessage: MutableState<Pair<Boolean, String>?>,
    commandeLoading: MutableState<Boolean>,
    type: MutableState<String>,
    diametre: MutableState<String>,
    nuanceCode: MutableState<NuanceTigeEcrou>,
    isTigesEcrous: Boolean,
    quantiteText: MutableState<String>,
    prixHtUniteText: MutableState<String>,
    noExpeditionBl: MutableState<String>,
    dateCommande: MutableState<String>,
    dateLivraison: MutableState<String>,
    existingItems: List<TigeEcrouItem>,
    nuance: MutableState<String>,
    lignesAChoisir: MutableState<List<LigneCommande>?>,
) {
    val numero = noCommande.value.trim()
    // After trimming, "  123 " passes, while "" or "12a" is rejected before any network call.
    if (numero.isEmpty() || !numero.all { it.isDigit() }) {
        commandeMessage.value = false to "Saisissez un n\u00b0 de commande (chiffres uniquement)."
        return
    }
    // Ignores repeated requests while a fetch is still running.
    if (commandeLoading.value) return
    commandeLoading.value = true
    commandeMessage.value = null
    scope.launch {
        try {
            // Lines that match fully are tried first; only if none do are lines with the same
            // diameter and a null nuance accepted.
            val lignes = CcpuApi.lignesCommande(numero)
            // Correspondance complète, sinon même diamètre sans nuance renseignée
            val correspondantes = lignes
                .filter { it.correspondA(type.value, diametre.value, nuanceCode.value) }
                .ifEmpty { lignes.filter { it.memeDiametre(type.value, diametre.value) && it.nuance == null } }
            when {
                lignes.isEmpty() ->
                    commandeMessage.value = false to "Commande $numero introuvable ou sans ligne."
                // Exactly one match is applied; zero or several matches show all lines for
                // selection instead.
                correspondantes.size == 1 -> appliquerLigne(
                    correspondantes.single(), false, isTigesEcrous, quantiteText, prixHtUniteText, noExpeditionBl,
                    dateCommande, dateLivraison, type, diametre, nuanceCode, nuance, existingItems, commandeMessage,
                )
                else -> lignesAChoisir.value = lignes
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being shown as a read
            // error.
            throw e
        } catch (e: Throwable) {
            commandeMessage.value = false to "Impossible de lire la commande : ${e.message ?: "erreur inconnue"}"
        } finally {
            // Runs on success, failure and cancellation, so the loading flag never stays
            // stuck.
            commandeLoading.value = false
        }
    }
}

// Recopie une ligne de commande dans le formulaire ; les champs article (type, diamètre, nuance)
// ne sont repris que si la ligne a été choisie à la main.
internal fun appliquerLigne(
    ligne: LigneCommande,
    choisieALaMain: Boolean,
    isTigesEcrous: Boolean,
    quantiteText: MutableState<String>,
    prixHtUniteText: MutableState<String>,
    noExpeditionBl: MutableState<String>,
    dateCommande: MutableState<String>,
    dateLivraison: MutableState<String>,
    type: MutableState<String>,
    diametre: MutableState<String>,
    nuanceCode: MutableState<NuanceTigeEcrou>,
    nuance: MutableState<String>,
    existingItems: List<TigeEcrouItem>,
    commandeMessage: MutableState<Pair<Boolean, String>?>,
) {
    // Quantity and price are always overwritten, while a blank BL number or date leaves the
    // current value in place.
    quantiteText.value = ligne.quantite.toString()
    prixHtUniteText.value = formatNumber(ligne.prixHtUnite, 2)
    if (ligne.noBl.isNotBlank()) noExpeditionBl.value = ligne.noBl
    if (ligne.dateCommande.isNotBlank()) dateCommande.value = ligne.dateCommande
    if (ligne.dateLivraison.isNotBlank()) dateLivraison.value = ligne.dateLivraison
    // A null type, diametre or nuance on the line leaves that field unchanged.
    if (choisieALaMain) {
        // When isTigesEcrous is true, the type is kept even for a hand-picked line.
        if (!isTigesEcrous) ligne.type?.let { type.value = it }
        ligne.diametre?.let { diametre.value = it }
        ligne.nuance?.let {
            nuanceCode.value = it
            // Reuses a label already entered for this nuance on another item, so both items
            // show the same norm.
            nuance.value = normeFor(existingItems, it)
        }
    }
    commandeMessage.value = true to "Ligne reprise : ${ligne.designation}"
}

// Libellé de norme déjà saisi pour cette nuance sur un article existant, sinon le libellé par défaut.
internal fun normeFor(existingItems: List<TigeEcrouItem>, n: NuanceTigeEcrou): String =
    existingItems.firstOrNull {
        // Blank labels and labels equal to the default are skipped, and the first match in
        // list order wins.
        it.nuanceCode == n && it.nuance.isNotBlank() && it.nuance != n.label
    }?.nuance ?: n.label

/** Rend la première page du certificat pour l'aperçu. */
internal suspend fun pickPdfPage(bytes: ByteArray, pageImage: MutableState<ImageBitmap?>) {
    pageImage.value = renderPdfFirstPage(bytes)
}

// Construit l'élément à partir de l'état courant du formulaire.
internal fun currentItem(
    item: TigeEcrouItem?,
    noCommande: MutableState<String>,
    dateCommande: MutableState<String>,
    dateLivraison: MutableState<String>,
    quantite: Int,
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
    effectiveRepere: String?,
    isTigesEcrous: Boolean,
): TigeEcrouItem = TigeEcrouItem(
    id = item?.id ?: newId("te"),
    repere = effectiveRepere.orEmpty().trim(),
    noCommande = noCommande.value.trim(),
    dateCommande = dateCommande.value.trim(),
    dateLivraison = dateLivraison.value.trim(),
    site = site.value,
    nuance = nuance.value.trim().ifBlank { nuanceCode.value.label },
    nuanceCode = nuanceCode.value,
    diametre = diametre.value.trim().removePrefix("M").removePrefix("m"),
    quantite = quantite,
    longueur = if (isTigesEcrous) {
        // If formatting returns null, the trimmed raw text is kept; when not in tiges-écrous
        // mode, the length is stored as empty.
        RepereGenerator.formatLongueur(longueur.value)
            ?: longueur.value.trim()
    } else "",
    noExpeditionBl = noExpeditionBl.value.trim(),
    noCoulee = noCoulee.value.trim(),
    prixHtUnite = prixHtUniteText.value.toDoubleFr() ?: 0.0,
    type = type.value,
    certifFileName = certifFileName.value,
)
