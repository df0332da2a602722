/*
 * Wraps the tole sheet dialog's save step as a no-argument callback that, when invoked, passes
 * every captured value and state holder unchanged to ficheTolesDialogSave. The reference, plate
 * count, weights and duplicate flag are plain values fixed when the object is built. The
 * MutableState holders are shared with the dialog, so the save function works on their contents at
 * the moment of the call. Because the class implements () -> Unit, it can be passed wherever a
 * parameterless handler is expected.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.ToleCategory
import com.quaneza.atelierpresto.model.ToleCertif
import com.quaneza.atelierpresto.model.ToleItem
import kotlinx.coroutines.CoroutineScope

/**
 * The plain constructor values are snapshots, so a changed weight or duplicate flag needs a new
 * instance. onSave is a suspend function that takes the item and a map from certificate to PDF
 * bytes. It can only run inside a coroutine, which is why scope is captured alongside it.
 */
internal class FicheTolesDialogSaveAction(
    private val item: ToleItem,
    private val effectiveRepere: String,
    private val nbrePlaques: Int,
    private val poidsPlaque: Double,
    private val poidsTotalKg: Double,
    private val repereDuplicate: Boolean,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val dateCommande: MutableState<String>,
    private val dateLivraison: MutableState<String>,
    private val saveError: MutableState<String?>,
    private val noCommande: MutableState<String>,
    private val noCoulee: MutableState<String>,
    private val noOrdre: MutableState<String>,
    private val site: MutableState<SiteImputation>,
    private val nuance: MutableState<ToleCategory>,
    private val epaisseurText: MutableState<String>,
    private val dimension: MutableState<String>,
    private val noBl: MutableState<String>,
    private val prixHtTonnesText: MutableState<String>,
    private val prixVenteMinKgText: MutableState<String>,
    private val isHorsStock: MutableState<Boolean>,
    private val visibleCertifs: List<ToleCertif>,
    private val certifP265: MutableState<Boolean>,
    private val certifP275: MutableState<Boolean>,
    private val certifA516: MutableState<Boolean>,
    private val certif10CrMo: MutableState<Boolean>,
    private val certifInox: MutableState<Boolean>,
    private val certifPremoul: MutableState<Boolean>,
    private val onSave: suspend (ToleItem, Map<ToleCertif, ByteArray>) -> Unit,
    private val uploadedPdfs: MutableState<Map<ToleCertif, ByteArray>>,
) : () -> Unit {
    override fun invoke() {
        // Every argument is passed by name. Reordering the constructor therefore cannot silently
        // swap same-typed values such as poidsPlaque and poidsTotalKg, or two of the many
        // MutableState<String> holders.
        ficheTolesDialogSave(
            item = item, effectiveRepere = effectiveRepere, nbrePlaques = nbrePlaques,
            poidsPlaque = poidsPlaque, poidsTotalKg = poidsTotalKg, repereDuplicate = repereDuplicate,
            scope = scope, saving = saving, dateCommande = dateCommande,
            dateLivraison = dateLivraison, saveError = saveError, noCommande = noCommande,
            noCoulee = noCoulee, noOrdre = noOrdre, site = site, nuance = nuance,
            epaisseurText = epaisseurText, dimension = dimension, noBl = noBl,
            prixHtTonnesText = prixHtTonnesText, prixVenteMinKgText = prixVenteMinKgText,
            isHorsStock = isHorsStock, visibleCertifs = visibleCertifs,
            certifP265 = certifP265, certifP275 = certifP275, certifA516 = certifA516,
            certif10CrMo = certif10CrMo, certifInox = certifInox, certifPremoul = certifPremoul,
            onSave = onSave, uploadedPdfs = uploadedPdfs
        )
    }
}
