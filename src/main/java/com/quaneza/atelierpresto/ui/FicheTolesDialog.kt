/*
 * Record of one sheet: it loads the full record and its certificate PDFs (info_certif_toles), then
 * edits it in MutableState holders that the three actions (save, fill from an order, price per
 * tonne) share with the form. A new sheet gets its mark from RepereGenerator.proposeTole until one
 * is typed by hand.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.data.lignesCommande
import com.quaneza.atelierpresto.model.CertifTole
import com.quaneza.atelierpresto.model.DimensionsPlaques
import com.quaneza.atelierpresto.model.LigneTole
import com.quaneza.atelierpresto.model.RepereGenerator
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.ToleCategory
import com.quaneza.atelierpresto.model.ToleCertif
import com.quaneza.atelierpresto.model.ToleItem
import com.quaneza.atelierpresto.rememberPdfOpener
import com.quaneza.atelierpresto.rememberPdfPicker
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Fiche tôle : charge la fiche complète et ses certificats avant de l'éditer. */
@Composable
fun FicheTolesDialog(
    item: ToleItem,
    isNew: Boolean,
    existingReperes: List<String>,
    onSave: suspend (ToleItem, Map<ToleCertif, ByteArray>) -> Unit,
    onDismiss: () -> Unit,
) {
    // The record starts as null for an existing sheet, so the loading branch runs; a new sheet
    // gets an empty certificate map at once and never loads. Keying on item.id resets both holders
    // when another sheet is passed.
    var fiche by remember(item.id) { mutableStateOf(if (isNew) CertifTole(item, emptyMap()) else null) }
    var erreur by remember(item.id) { mutableStateOf<String?>(null) }
    // Copied into a local val because a delegated var cannot be smart-cast to non-null for the
    // call below.
    val chargee = fiche
    // Once the record is present the form replaces the loading shell entirely. The LaunchedEffect
    // below then leaves the composition, so the load starts at most once per item.id.
    if (chargee != null) return FicheTolesForm(chargee, isNew, existingReperes, onSave, onDismiss)
    // Runs only while the record is missing. Writing fiche triggers the recomposition that
    // switches to the form.
    LaunchedEffect(item.id) {
        try {
            // A null answer is treated like a record with no PDFs, so the form still opens.
            fiche = CcpuApi.certifTole(item) ?: CertifTole(item, emptyMap())
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the dialog is not reported as a loading
            // error.
            throw e
        } catch (e: Throwable) {
            // Any other failure keeps fiche null, so the shell below shows the error instead of
            // the spinner.
            erreur = e.message ?: "Erreur inconnue"
        }
    }
    DialogShell("Tôle ${item.repere}", "Fiche et certificats", AppIcons.layers, onDismiss, maxWidth = 560.dp) {
        // Shows the error once one is set, otherwise the loading state.
        erreur?.let { ErrorState("Fiche indisponible", it) } ?: LoadingState("Chargement de la fiche…")
    }
}

/**
 * The editable form for a loaded record. Every field lives in its own remembered holder seeded
 * from the item. The three action functions below read and write those same holders, so filling
 * from an order or typing a price updates the visible fields directly.
 */
@Composable
private fun FicheTolesForm(
    fiche: CertifTole,
    isNew: Boolean,
    existingReperes: List<String>,
    onSave: suspend (ToleItem, Map<ToleCertif, ByteArray>) -> Unit,
    onDismiss: () -> Unit,
) {
    val item = fiche.item
    val scope = rememberCoroutineScope()
    // Shows zero as an empty field rather than a number, for example a price of 0.0 gives an empty
    // text box.
    fun texte(v: Double, decimales: Int = 0) = if (v == 0.0) "" else formatNumber(v, decimales)
    val noCommande = remember { mutableStateOf(item.noCommande) }
    // The Boolean tells success from failure and picks the message colour below; null hides the
    // message.
    val commandeMessage = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val commandeLoading = remember { mutableStateOf(false) }
    val dateCommande = remember { mutableStateOf(item.dateCommande) }
    val dateLivraison = remember { mutableStateOf(item.dateLivraison) }
    val noCoulee = remember { mutableStateOf(item.noCoulee) }
    val noOrdre = remember { mutableStateOf(item.noOrdre) }
    val site = remember { mutableStateOf(item.site) }
    val nuance = remember { mutableStateOf(item.nuance) }
    // A thickness or plate count of zero starts as an empty field, like the numeric fields built
    // with texte.
    val epaisseurText = remember { mutableStateOf(if (item.epaisseur > 0) item.epaisseur.toString() else "") }
    val nbrePlaquesText = remember { mutableStateOf(if (item.nbrePlaques > 0) item.nbrePlaques.toString() else "") }
    val dimension = remember { mutableStateOf(item.dimension) }
    val poidsPlaqueText = remember { mutableStateOf(texte(item.poidsPlaqueKg, 1)) }
    val noBl = remember { mutableStateOf(item.noBl) }
    val prixHtTonnesText = remember { mutableStateOf(texte(item.prixHtTonnes, 2)) }
    val prixVenteMinKgText = remember { mutableStateOf(texte(item.prixVenteMinKg, 3)) }
    val isHorsStock = remember { mutableStateOf(item.isHorsStock) }
    val certifP265 = remember { mutableStateOf(item.certifP265) }
    val certifP275 = remember { mutableStateOf(item.certifP275) }
    val certifA516 = remember { mutableStateOf(item.certifA516) }
    val certif10CrMo = remember { mutableStateOf(item.certif10CrMo) }
    val certifInox = remember { mutableStateOf(item.certifInox) }
    val certifPremoul = remember { mutableStateOf(item.certifPremoul) }
    // Certificate PDFs picked in this session and not yet saved, keyed by certificate; these take
    // precedence over the PDFs loaded with the record.
    val uploadedPdfs = remember { mutableStateOf(emptyMap<ToleCertif, ByteArray>()) }
    // When non-null, the order-line chooser dialog is shown with these lines.
    val lignesAChoisir = remember { mutableStateOf<List<LigneTole>?>(null) }
    val saving = remember { mutableStateOf(false) }
    val saveError = remember { mutableStateOf<String?>(null) }
    val repere = remember { mutableStateOf(item.repere) }
    // An existing sheet keeps its mark as typed. A new sheet starts in automatic mode and follows
    // the proposal until the user edits the field.
    val repereManual = remember { mutableStateOf(!isNew) }

    val nbrePlaques = nbrePlaquesText.value.trim().toIntOrNull() ?: 0
    val poidsPlaque = poidsPlaqueText.value.toDoubleFr() ?: 0.0
    val poidsTotalKg = nbrePlaques * poidsPlaque
    val visibleCertifs = nuance.value.certifs
    // The proposal depends on nuance, thickness text and site, so changing any of them changes the
    // proposed mark.
    val proposal = RepereGenerator.proposeTole(existingReperes, nuance.value, epaisseurText.value, site.value)
    // Manual mode shows what was typed. Automatic mode shows the proposal, or falls back to the
    // stored mark when no proposal can be made.
    val effectiveRepere = if (repereManual.value) repere.value else proposal?.full ?: repere.value
    // The sheet's own original mark is excluded so re-saving an existing sheet is not flagged. The
    // comparison trims the candidate and ignores case, so "ab12" clashes with an existing "AB12".
    val repereDuplicate = existingReperes.any { it != item.repere && it.equals(effectiveRepere.trim(), ignoreCase = true) }
    // Links each certificate to its checkbox holder so that the generic certificate rows can read
    // and tick the right flag.
    val flags = mapOf(
        ToleCertif.P265 to certifP265, ToleCertif.P275 to certifP275, ToleCertif.A516 to certifA516,
        ToleCertif.CR_MO to certif10CrMo, ToleCertif.INOX to certifInox, ToleCertif.PREMOULE to certifPremoul,
    )
    val openPdf = rememberPdfOpener()
    // Rebuilt on every recomposition because it receives plain values such as effectiveRepere and
    // poidsTotalKg; a remembered instance would keep the first ones.
    val onSaveClick = FicheTolesDialogSaveAction(
        item, effectiveRepere, nbrePlaques, poidsPlaque, poidsTotalKg, repereDuplicate, scope, saving, dateCommande,
        dateLivraison, saveError, noCommande, noCoulee, noOrdre, site, nuance, epaisseurText, dimension, noBl,
        prixHtTonnesText, prixVenteMinKgText, isHorsStock, visibleCertifs, certifP265, certifP275, certifA516,
        certif10CrMo, certifInox, certifPremoul, onSave, uploadedPdfs,
    )
    // Can be remembered once because it only receives the state holders and isNew, whose current
    // values are read at click time.
    val onRecuperer = remember {
        FicheTolesDialogRecupererCommandeAction(
            scope, noCommande, commandeMessage, commandeLoading, epaisseurText, nuance, noBl, dateCommande,
            dateLivraison, isNew, nbrePlaquesText, dimension, poidsPlaqueText, prixHtTonnesText, prixVenteMinKgText,
            lignesAChoisir,
        )
    }
    val onPrixHtTonne = remember { FicheTolesDialogMajPrixHtTonneAction(prixHtTonnesText, prixVenteMinKgText) }

    // The title uses the mark stored in the item, not the one being edited.
    DialogShell(
        title = if (isNew) "Nouvelle tôle" else "Tôle ${item.repere}",
        subtitle = "${nuance.value.label} · ${site.value.label}",
        icon = AppIcons.layers,
        onDismiss = onDismiss,
        maxWidth = 980.dp,
        footer = {
            Text(saveError.value ?: "", Modifier.weight(1f), color = danger, fontSize = 13.sp)
            SoftButton("Annuler", onDismiss, color = textSecondary, bg = surfaceSoft)
            GradientButton(if (saving.value) "Enregistrement…" else "Enregistrer", onSaveClick, icon = AppIcons.check)
        },
    ) {
        Column(Modifier.padding(4.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            FormSection("Identification", AppIcons.hash) {
                FormRow {
                    Column(Modifier.weight(1f)) {
                        Text("Nuance", color = textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.size(6.dp))
                        // Changing the nuance changes both the proposed mark and which certificate
                        // rows are shown.
                        SegmentedControl(ToleCategory.entries, nuance.value, { it.label }, { nuance.value = it })
                    }
                    Column(Modifier.weight(1f)) {
                        Text("Imputation", color = textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.size(6.dp))
                        SegmentedControl(SiteImputation.entries, site.value, { it.label }, { site.value = it })
                    }
                }
                FormRow {
                    // Any typing stores the text and switches to manual mode. From then on the
                    // field no longer follows the proposal.
                    FormField(
                        if (repereManual.value) "Repère" else "Repère (proposé)", effectiveRepere,
                        { repere.value = it; repereManual.value = true }, Modifier.weight(1.4f), mono = true,
                        error = if (repereDuplicate) "Ce repère existe déjà." else null,
                    )
                    // Only offered for new sheets. Clicking returns to automatic mode; the typed
                    // text stays in repere but is no longer shown.
                    if (isNew && repereManual.value && proposal != null) {
                        SoftButton("Reprendre ${proposal.full}", { repereManual.value = false }, icon = AppIcons.reset)
                    }
                    FormField("Épaisseur", epaisseurText.value, { epaisseurText.value = it }, Modifier.weight(0.6f), unit = "mm")
                    FormField("N° de coulée", noCoulee.value, { noCoulee.value = it }, Modifier.weight(1f))
                    FormField("N° d'ordre", noOrdre.value, { noOrdre.value = it }, Modifier.weight(1f))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(isHorsStock.value, { isHorsStock.value = it })
                    Text("Hors stock", color = ink, fontSize = 13.sp)
                }
            }
            FormSection("Commande & livraison", AppIcons.calendar, accent = accent, accentSoft = accentSoft) {
                FormRow {
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.Bottom) {
                        FormField("N° commande", noCommande.value, { noCommande.value = it }, Modifier.weight(1f))
                        Spacer(Modifier.width(6.dp))
                        // The search button stays clickable while a lookup runs; the lookup
                        // function itself ignores clicks while commandeLoading is set.
                        Row(
                            Modifier.size(42.dp).clip(RoundedCornerShape(12.dp)).background(primary).clickable(onClick = onRecuperer),
                            horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
                        ) {
                            if (commandeLoading.value) CircularProgressIndicator(Modifier.size(18.dp), Color.White, 2.dp)
                            else Icon(AppIcons.search, "Récupérer les infos de la commande", Modifier.size(18.dp), tint = Color.White)
                        }
                    }
                    DateFormField("Date commande", dateCommande.value, { dateCommande.value = it }, Modifier.weight(1f))
                    DateFormField("Date livraison", dateLivraison.value, { dateLivraison.value = it }, Modifier.weight(1f))
                    FormField("N° BL", noBl.value, { noBl.value = it }, Modifier.weight(1f))
                }
                // Success messages use the conforming-status colour and failures use the danger
                // colour.
                commandeMessage.value?.let { (ok, message) ->
                    Text(message, color = if (ok) statusConformeText else danger, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
                FormRow {
                    FormField("Nombre de plaques", nbrePlaquesText.value, { nbrePlaquesText.value = it }, Modifier.weight(0.8f))
                    SelectFormField(
                        "Dimension", dimension.value, DimensionsPlaques.list, { it }, dimension.value,
                        { dimension.value = it }, Modifier.weight(1f),
                    )
                    FormField("Poids d'une plaque", poidsPlaqueText.value, { poidsPlaqueText.value = it }, Modifier.weight(0.9f), unit = "kg")
                    // Read-only: the total is always plates times unit weight as computed above.
                    FormField("Poids total", formatNumber(poidsTotalKg, 1), readOnly = true, modifier = Modifier.weight(0.9f), unit = "kg")
                }
                FormRow {
                    // Goes through the price helper, so each keystroke here also rewrites the
                    // minimum sale price field.
                    FormField("Prix HT à la tonne", prixHtTonnesText.value, onPrixHtTonne, Modifier.weight(1f), unit = "€/t")
                    FormField("Prix de vente mini", prixVenteMinKgText.value, { prixVenteMinKgText.value = it }, Modifier.weight(1f), unit = "€/kg")
                    // Lot value is total kg divided by 1000 times the price per tonne. For
                    // example, 3006 kg at 850 €/t gives 3.006 × 850 = 2555.10 €.
                    HighlightTile(
                        "Valeur du lot", "${formatNumber(poidsTotalKg / 1000 * (prixHtTonnesText.value.toDoubleFr() ?: 0.0), 2)} €",
                        AppIcons.euro, mint, mintSoft, Modifier.weight(1f),
                    )
                }
            }
            FormSection("Certificats", AppIcons.file, accent = teal, accentSoft = tealSoft) {
                // Only the certificates of the current nuance get a row. key(certif) keeps each
                // row's remembered picker attached to its certificate when this list changes with
                // the nuance.
                visibleCertifs.forEach { certif ->
                    key(certif) {
                        // A PDF picked in this session wins over the one loaded with the record.
                        val pdf = uploadedPdfs.value[certif] ?: fiche.pdfs[certif]
                        // A picked file is kept as pending until save, and it also ticks the
                        // certificate's checkbox.
                        val pick = rememberPdfPicker { bytes, _ ->
                            uploadedPdfs.value += certif to bytes
                            flags.getValue(certif).value = true
                        }
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Checkbox(flags.getValue(certif).value, { flags.getValue(certif).value = it })
                            Text(certif.label, Modifier.width(120.dp), color = ink, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                            when {
                                // Checked first, so a freshly picked file shows as pending even
                                // when a stored PDF also exists.
                                certif in uploadedPdfs.value -> Pill("Importé, à enregistrer", amber, amberSoft, compact = true)
                                pdf != null -> Pill("PDF présent", teal, tealSoft, compact = true)
                                else -> Pill("Aucun PDF", textSecondary, surfaceSoft, compact = true)
                            }
                            Spacer(Modifier.weight(1f))
                            if (pdf != null) {
                                // Opens the pending file if there is one, otherwise the stored
                                // one. The file name uses the mark currently shown, not the saved
                                // one.
                                SoftButton("Ouvrir", { openPdf(pdf, "Certificat_${certif.label}_${effectiveRepere}.pdf") }, icon = AppIcons.eye, height = 32.dp)
                            }
                            SoftButton("Importer un PDF", pick, icon = AppIcons.upload, color = teal, bg = tealSoft, height = 32.dp)
                        }
                    }
                }
            }
        }
    }
    // The chooser sits over the form while lines are pending. Both closing it and choosing a line
    // clear the list, and a chosen line is copied in the same way as a single automatic match.
    lignesAChoisir.value?.let { lignes ->
        ChoixLigneToleDialog(noCommande.value.trim(), lignes, { lignesAChoisir.value = null }) { ligne ->
            lignesAChoisir.value = null
            appliquerLigneTole(
                ligne, isNew, epaisseurText, nuance, noBl, dateCommande, dateLivraison, nbrePlaquesText, dimension,
                poidsPlaqueText, prixHtTonnesText, prixVenteMinKgText, commandeMessage,
            )
        }
    }
}

/** Lignes tôle d'une commande, à choisir quand aucune ou plusieurs correspondent à la fiche. */
@Composable
private fun ChoixLigneToleDialog(numero: String, lignes: List<LigneTole>, onDismiss: () -> Unit, onChoose: (LigneTole) -> Unit) {
    // Each line is clickable and passed back through onChoose. The caller closes the dialog and
    // copies the line.
    DialogShell(
        "Commande N° $numero", "Choisissez la ligne à reprendre", AppIcons.hash, onDismiss, maxWidth = 760.dp,
        footer = { choixLigneCommandeDialogContent(onDismiss) },
    ) {
        Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            lignes.forEach { l ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(surfaceCard)
                        .border(1.dp, line, RoundedCornerShape(12.dp)).clickable { onChoose(l) }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(l.ligne.designation, Modifier.weight(1f), color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    Text("${formatNumber(l.ligne.quantite)} pl.", Modifier.width(70.dp), color = ink, fontSize = 13.sp)
                    // Lines without a price per tonne show a dash.
                    Text(l.prixHtTonne?.let { "${formatNumber(it, 2)} €/t" } ?: "—", Modifier.width(110.dp), color = textSecondary, fontSize = 13.sp)
                }
            }
        }
    }
}

/** Prix de vente mini au kg recalculé à chaque saisie du prix à la tonne. */
internal fun ficheTolesDialogMajPrixHtTonne(
    prixHtTonnesText: MutableState<String>,
    prixVenteMinKgText: MutableState<String>,
    value: String,
) {
    // The typed text is stored as is, even when it does not parse.
    prixHtTonnesText.value = value
    // The minimum price per kg is derived from the parsed tonne price and shown with three
    // decimals. Unparseable input clears it instead of keeping a stale value.
    prixVenteMinKgText.value = value.toDoubleFr()?.let { formatNumber(ToleItem.prixVenteMiniKg(it), 3) } ?: ""
}

/** Lit la commande : une seule ligne correspondant à la nuance et l'épaisseur est reprise, sinon on choisit. */
internal fun ficheTolesDialogRecupererCommande(
    scope: CoroutineScope,
    noCommande: MutableState<String>,
    commandeMessage: MutableState<Pair<Boolean, String>?>,
    commandeLoading: MutableState<Boolean>,
    epaisseurText: MutableState<String>,
    nuance: MutableState<ToleCategory>,
    noBl: MutableState<String>,
    dateCommande: MutableState<String>,
    dateLivraison: MutableState<String>,
    isNew: Boolean,
    nbrePlaquesText: MutableState<String>,
    dimension: MutableState<String>,
    poidsPlaqueText: MutableState<String>,
    prixHtTonnesText: MutableState<String>,
    prixVenteMinKgText: MutableState<String>,
    lignesAChoisir: MutableState<List<LigneTole>?>,
) {
    // Only non-empty, all-digit numbers are looked up, so "12A" or "12 34" only show a message and
    // no request is sent.
    val numero = noCommande.value.trim()
    if (numero.isEmpty() || !numero.all { it.isDigit() }) {
        commandeMessage.value = false to "Saisissez un n° de commande (chiffres uniquement)."
        return
    }
    // Checked after validation so a bad number still gets its message. A second click during a
    // lookup is ignored instead of starting a parallel request.
    if (commandeLoading.value) return
    commandeLoading.value = true
    // Clears the previous outcome so no stale message shows during the new lookup.
    commandeMessage.value = null
    scope.launch {
        try {
            val lignes = CcpuApi.lignesCommande(numero).map(::LigneTole)
            // Lines are matched against the current nuance and the thickness as a plain integer.
            // Thickness text that is not an integer is passed on as null.
            val correspondantes = lignes.filter { it.correspondA(nuance.value, epaisseurText.value.trim().toIntOrNull()) }
            when {
                // Three cases: no lines at all is an error; exactly one matching line is copied
                // directly; zero or several matches open the chooser with every line of the order,
                // not only the matching ones.
                lignes.isEmpty() -> commandeMessage.value = false to "Commande $numero introuvable ou sans ligne."
                correspondantes.size == 1 -> appliquerLigneTole(
                    correspondantes.single(), isNew, epaisseurText, nuance, noBl, dateCommande, dateLivraison,
                    nbrePlaquesText, dimension, poidsPlaqueText, prixHtTonnesText, prixVenteMinKgText, commandeMessage,
                )
                else -> lignesAChoisir.value = lignes
            }
        } catch (e: CancellationException) {
            // Cancellation, for example when the dialog's scope ends, is passed up and not shown
            // as an error.
            throw e
        } catch (e: Throwable) {
            commandeMessage.value = false to "Impossible de lire la commande : ${e.message ?: "erreur inconnue"}"
        } finally {
            // Runs on every outcome, including errors and cancellation, so the spinner never stays
            // on.
            commandeLoading.value = false
        }
    }
}

/** Recopie une ligne dans la fiche ; la nuance et l'épaisseur ne sont reprises que pour une nouvelle tôle. */
internal fun appliquerLigneTole(
    ligne: LigneTole,
    isNew: Boolean,
    epaisseurText: MutableState<String>,
    nuance: MutableState<ToleCategory>,
    noBl: MutableState<String>,
    dateCommande: MutableState<String>,
    dateLivraison: MutableState<String>,
    nbrePlaquesText: MutableState<String>,
    dimension: MutableState<String>,
    poidsPlaqueText: MutableState<String>,
    prixHtTonnesText: MutableState<String>,
    prixVenteMinKgText: MutableState<String>,
    commandeMessage: MutableState<Pair<Boolean, String>?>,
) {
    val l = ligne.ligne
    // Nuance and thickness are taken only for a new sheet, so filling an existing sheet from an
    // order never changes its category or its proposed mark.
    if (isNew) {
        ligne.nuance?.let { nuance.value = it }
        ligne.epaisseur?.let { epaisseurText.value = it.toString() }
    }
    // Blank values on the order line never erase what the form already holds, for the delivery
    // note and both dates.
    if (l.noBl.isNotBlank()) noBl.value = l.noBl
    if (l.dateCommande.isNotBlank()) dateCommande.value = l.dateCommande
    if (l.dateLivraison.isNotBlank()) dateLivraison.value = l.dateLivraison
    // The plate count is always overwritten with the line's quantity.
    nbrePlaquesText.value = l.quantite.toString()
    ligne.dimension?.let { dimension.value = it }
    ligne.poidsPlaqueKg?.let { poidsPlaqueText.value = formatNumber(it, 1) }
    // Uses the price helper so the minimum sale price is recomputed from the copied tonne price.
    ligne.prixHtTonne?.let { ficheTolesDialogMajPrixHtTonne(prixHtTonnesText, prixVenteMinKgText, formatNumber(it, 2)) }
    // Reported as a success, which also replaces any earlier error message.
    commandeMessage.value = true to "Ligne reprise : ${l.designation}"
}

/** Contrôle les dates et le repère, puis enregistre la fiche et les PDF des certificats de sa nuance. */
internal fun ficheTolesDialogSave(
    item: ToleItem,
    effectiveRepere: String,
    nbrePlaques: Int,
    poidsPlaque: Double,
    poidsTotalKg: Double,
    repereDuplicate: Boolean,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    dateCommande: MutableState<String>,
    dateLivraison: MutableState<String>,
    saveError: MutableState<String?>,
    noCommande: MutableState<String>,
    noCoulee: MutableState<String>,
    noOrdre: MutableState<String>,
    site: MutableState<SiteImputation>,
    nuance: MutableState<ToleCategory>,
    epaisseurText: MutableState<String>,
    dimension: MutableState<String>,
    noBl: MutableState<String>,
    prixHtTonnesText: MutableState<String>,
    prixVenteMinKgText: MutableState<String>,
    isHorsStock: MutableState<Boolean>,
    visibleCertifs: List<ToleCertif>,
    certifP265: MutableState<Boolean>,
    certifP275: MutableState<Boolean>,
    certifA516: MutableState<Boolean>,
    certif10CrMo: MutableState<Boolean>,
    certifInox: MutableState<Boolean>,
    certifPremoul: MutableState<Boolean>,
    onSave: suspend (ToleItem, Map<ToleCertif, ByteArray>) -> Unit,
    uploadedPdfs: MutableState<Map<ToleCertif, ByteArray>>,
) {
    // Ignores clicks while a save is running.
    if (saving.value) return
    // Dates are checked in order, command date first; the first invalid date stops the save with
    // its message, and the second date is then not checked.
    for ((nom, date) in listOf("commande" to dateCommande.value, "livraison" to dateLivraison.value)) {
        val erreur = dateError(date)
        if (erreur != null) {
            saveError.value = "Date de $nom : ${erreur.lowercase()}."
            return
        }
    }
    // A duplicate mark blocks the save with the same mark that is shown in the field.
    if (repereDuplicate) {
        saveError.value = "Le repère $effectiveRepere existe déjà."
        return
    }
    // A certificate is saved as ticked only when it is both ticked and belongs to the current
    // nuance, so switching nuance clears flags of certificates no longer shown.
    fun coche(c: ToleCertif, flag: MutableState<Boolean>) = c in visibleCertifs && flag.value
    // Built before the coroutine starts, so edits made while the save runs do not change what gets
    // saved.
    val toSave = item.copy(
        repere = effectiveRepere.trim(),
        noCommande = noCommande.value.trim(),
        dateCommande = dateCommande.value.trim(),
        dateLivraison = dateLivraison.value.trim(),
        noCoulee = noCoulee.value.trim(),
        noOrdre = noOrdre.value.trim(),
        site = site.value,
        nuance = nuance.value,
        nuanceLabel = if (nuance.value == item.nuance) item.nuanceLabel else nuance.value.label,
        epaisseur = epaisseurText.value.trim().removeSuffix("mm").trim().toIntOrNull() ?: 0,
        nbrePlaques = nbrePlaques,
        dimension = dimension.value.trim(),
        poidsPlaqueKg = poidsPlaque,
        poidsTotalCdeKg = poidsTotalKg,
        noBl = noBl.value.trim(),
        prixHtTonnes = prixHtTonnesText.value.toDoubleFr() ?: 0.0,
        prixVenteMinKg = prixVenteMinKgText.value.toDoubleFr() ?: 0.0,
        isHorsStock = isHorsStock.value,
        certifP265 = coche(ToleCertif.P265, certifP265),
        certifP275 = coche(ToleCertif.P275, certifP275),
        certifA516 = coche(ToleCertif.A516, certifA516),
        certif10CrMo = coche(ToleCertif.CR_MO, certif10CrMo),
        certifInox = coche(ToleCertif.INOX, certifInox),
        certifPremoul = coche(ToleCertif.PREMOULE, certifPremoul),
    )
    // PDFs picked for certificates that the current nuance no longer shows are not sent.
    val pdfs = uploadedPdfs.value.filterKeys { it in visibleCertifs }
    // Set before launching so a second click is refused at once and the footer message is cleared.
    saving.value = true
    saveError.value = null
    scope.launch {
        try {
            // The caller's save runs in the dialog's scope. Its failure message is shown in the
            // footer, and the dialog stays open.
            onSave(toSave, pdfs)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            saveError.value = e.message ?: "Erreur inconnue"
        } finally {
            // Reset on success, failure and cancellation alike, so the button label and the click
            // guard always recover.
            saving.value = false
        }
    }
}
