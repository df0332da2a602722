/*
 * Composable that holds the editable state of a TigeEcrouItem form and lets an order line fill it
 * in. Each field starts from editingItem when one is given, otherwise from the fiche or an empty
 * value. The fields are remembered without keys, so they keep their values across recompositions
 * and are not reset if editingItem or fiche later change. normeFor reads existingItems to choose a
 * nuance label, and appliquerLigne writes an order line into the same state that the form reads.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import com.quaneza.atelierpresto.model.LigneCommande
import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.model.SiteImputation
import com.quaneza.atelierpresto.model.TigeEcrouItem

@Composable
fun FicheTigesEcrousDialog(
    fiche: TigeEcrouFiche,
    existingItems: List<TigeEcrouItem>,
    nextPosition: Int,
    isTigesEcrous: Boolean,
    onSave: (TigeEcrouItem) -> Unit,
    onSaveEdit: (TigeEcrouItem, TigeEcrouExtracted) -> Unit = { _, _ -> },
    onDismiss: () -> Unit,
    editingItem: TigeEcrouItem? = null
) {
    // Only diametre and type fall back to the fiche; every other text field starts empty when no
    // item is being edited.
    var diametre by remember { mutableStateOf(editingItem?.diametre ?: fiche.diametre) }
    var dateCommande by remember { mutableStateOf(editingItem?.dateCommande ?: "") }
    var dateLivraison by remember { mutableStateOf(editingItem?.dateLivraison ?: "") }
    var noCommande by remember { mutableStateOf(editingItem?.noCommande ?: "") }
    var noExpeditionBl by remember { mutableStateOf(editingItem?.noBl ?: "") }
    var quantiteText by remember { mutableStateOf(editingItem?.quantite?.toString() ?: "") }
    var noCoulee by remember { mutableStateOf(editingItem?.noCoulees ?: "") }
    var prixHtUniteText by remember {
        // A null price gives empty text rather than a formatted zero.
        mutableStateOf(editingItem?.prixHtUnite?.let { formatNumber(it, 2) } ?: "")
    }
    // Site d'imputation.
    var site by remember { mutableStateOf<SiteImputation?>(null) }

    // Libellé de norme déjà saisi pour cette nuance sur un article existant, sinon le libellé par défaut.
    fun normeFor(n: NuanceTigeEcrou): String =
        existingItems.firstOrNull {
            // Blank labels and labels equal to the default are skipped, and the first match in
            // list order wins; for example, an item with this code and nuance "X" yields "X",
            // otherwise n.label is returned.
            it.nuanceCode == n && it.nuance.isNotBlank() && it.nuance != n.label
        }?.nuance ?: n.label

    var nuance by remember { mutableStateOf(editingItem?.nuance ?: "") }
    var nuanceCode by remember { mutableStateOf<NuanceTigeEcrou?>(editingItem?.nuanceCode) }
    var type by remember { mutableStateOf(editingItem?.type ?: fiche.type) }
    var certifFileName by remember { mutableStateOf<String?>(null) }
    var certifState by remember { mutableStateOf<CertifState?>(null) }
    var pdf by remember { mutableStateOf<ByteArray?>(null) }
    var pageImage by remember { mutableStateOf<ImageBitmap?>(null) }
    var uploadedPdf by remember { mutableStateOf<ByteArray?>(null) }
    var uploadedName by remember { mutableStateOf<String?>(null) }
    // Repère saisi à la main : on ne l'écrase plus.
    var repereManual by remember { mutableStateOf(false) }
    var commandeLoading by remember { mutableStateOf(false) }
    // appliquerLigne sets this to true with the line's designation.
    var commandeMessage by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var lignesAChoisir by remember { mutableStateOf<List<LigneCommande>>(emptyList()) }

    // Recopie une ligne de commande dans le formulaire ; les champs article (type, diamètre, nuance)
    // ne sont repris que si la ligne a été choisie à la main.
    fun appliquerLigne(ligne: LigneCommande, choisieALaMain: Boolean) {
        // Quantity and price are always overwritten, while a blank BL number or date leaves the
        // current value in place.
        quantiteText = ligne.quantite.toString()
        prixHtUniteText = formatNumber(ligne.prixHtUnite, 2)
        if (ligne.noBl.isNotBlank()) {
            noExpeditionBl = ligne.noBl
        }
        if (ligne.dateCommande.isNotBlank()) {
            dateCommande = ligne.dateCommande
        }
        if (ligne.dateLivraison.isNotBlank()) {
            dateLivraison = ligne.dateLivraison
        }
        // A null type, diametre or nuance on the line leaves that field unchanged.
        if (choisieALaMain) {
            // When isTigesEcrous is true, the type is kept even for a hand-picked line.
            if (!isTigesEcrous) {
                ligne.type?.let { type = it }
            }
            ligne.diametre?.let { diametre = it }
            ligne.nuance?.let {
                nuanceCode = it
                // Reuses a label already entered for this nuance on another item, so both items
                // show the same norm.
                nuance = normeFor(it)
            }
        }
        commandeMessage = true to "Ligne reprise : ${ligne.designation}"
    }
}
