/*
 * Compose dialog state for creating or editing a tige/écrou item: each form field is held in
 * remembered state seeded from `item`, or from empty defaults when `item` is null.
 * `recupererCommande` validates the typed order number and then fetches its lines through
 * `CcpuApi` in a coroutine. A single matching line is applied directly; otherwise every line is
 * stored in `lignesAChoisir` so one can be picked. `currentItem` turns the current field values
 * into a `TigeEcrouItem`.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.quaneza.atelierpresto.data.CcpuApi
import com.quaneza.atelierpresto.model.LigneCommande
import com.quaneza.atelierpresto.model.NuanceTigeEcrou
import com.quaneza.atelierpresto.model.RepereGenerator
import com.quaneza.atelierpresto.model.TigeEcrouItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun FicheTigesEcrousDialog(
    onDismiss: () -> Unit,
    onValider: (TigeEcrouItem) -> Unit,
    isTigesEcrous: Boolean,
    item: TigeEcrouItem? = null,
    existingItems: List<TigeEcrouItem> = emptyList()
) {
    // The scope follows the composition, so a pending order fetch is cancelled when the dialog
    // leaves it.
    val scope = rememberCoroutineScope()

    // Keyed on `item`, so passing a different item resets every field to that item's values.
    var noCommande by remember(item) { mutableStateOf(item?.noCommande ?: "") }
    var dateCommande by remember(item) { mutableStateOf(item?.dateCommande ?: "") }
    var dateLivraison by remember(item) { mutableStateOf(item?.dateLivraison ?: "") }
    var site by remember(item) { mutableStateOf(item?.site ?: SITE_BACS_COLIRO) }
    // A blank free-text nuance is replaced by `nuanceCode.label` when the item is built.
    var nuance by remember(item) { mutableStateOf(item?.nuance ?: "") }
    var nuanceCode by remember(item) {
        mutableStateOf(item?.nuanceEcrou ?: NuanceTigeEcrou.default)
    }
    // A leading unit prefix is stripped when the item is built, so "M12" is stored as "12".
    var diametre by remember(item) { mutableStateOf(item?.diametre ?: "") }
    var longueur by remember(item) { mutableStateOf(item?.longueurMm ?: "") }
    var noExpeditionBl by remember(item) { mutableStateOf(item?.noExpeditionBl ?: "") }
    var noCoulee by remember(item) { mutableStateOf(item?.noCoulee ?: "") }
    var prixHtUniteText by remember(item) { mutableStateOf(item?.prixHtUnite?.toString() ?: "") }
    var type by remember(item) { mutableStateOf(item?.typeStandard ?: "") }
    var certifFileName by remember(item) { mutableStateOf(item?.certifFileName ?: "") }
    var quantiteText by remember(item) { mutableStateOf(item?.quantite?.toString() ?: "") }

    // Récupération via le n° de commande
    var commandeLoading by remember(item) { mutableStateOf(false) }
    // The Boolean marks success; every message set here uses false for an error, and null hides
    // the message.
    var commandeMessage by remember(item) { mutableStateOf<Pair<Boolean, String>?>(null) }

    // Sélection de ligne quand la commande ne désigne pas une seule ligne
    var lignesAChoisir by remember(item) { mutableStateOf<List<LigneCommande>>(emptyList()) }

    // Lit les lignes de la commande saisie : une seule ligne correspondante est
    // appliquée directement, sinon toutes les lignes sont proposées au choix.
    fun recupererCommande() {
        val numero = noCommande.trim()
        // After trimming, "  123 " passes, while "" or "12a" is rejected before any network call.
        if (numero.isEmpty() || !numero.all { it.isDigit() }) {
            commandeMessage = false to "Saisissez un n\u00b0 de commande (chiffres uniquement)."
            return
        }
        // Ignores repeated requests while a fetch is still running.
        if (commandeLoading) return
        commandeLoading = true
        commandeMessage = null
        scope.launch {
            try {
                // Lines that match fully are tried first; only if none do are lines with the same
                // diameter and a null nuance accepted.
                val lignes = CcpuApi.lignesCommande(numero)
                // Correspondance complète, sinon même diamètre sans nuance renseignée
                val correspondantes = lignes
                    .filter { it.correspondA(type, diametre, nuanceCode) }
                    .ifEmpty { lignes.filter { it.memeDiametre(type, diametre) && it.nuance == null } }
                when {
                    lignes.isEmpty() ->
                        commandeMessage = false to "Commande $numero introuvable ou sans ligne."
                    // Exactly one match is applied; zero or several matches show all lines for
                    // selection instead.
                    correspondantes.size == 1 -> appliquerLigne(correspondantes.single(), false)
                    else -> lignesAChoisir = lignes
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being shown as a read
                // error.
                throw e
            } catch (e: Throwable) {
                commandeMessage = false to "Impossible de lire la commande : ${e.message ?: "erreur inconnue"}"
            } finally {
                // Runs on success, failure and cancellation, so the loading flag never stays
                // stuck.
                commandeLoading = false
            }
        }
    }

    // Construit l'élément à partir de l'état courant du formulaire.
    fun currentItem(effectiveRepere: String, quantite: Int): TigeEcrouItem = TigeEcrouItem(
        id = item?.id ?: newId("te"),
        repere = effectiveRepere.trim(),
        noCommande = noCommande.trim(),
        dateCommande = dateCommande.trim(),
        dateLivraison = dateLivraison.trim(),
        site = site,
        nuance = nuance.trim().ifBlank { nuanceCode.label },
        nuanceEcrou = nuanceCode,
        diametre = diametre.trim().removePrefix("M").removePrefix("m"),
        quantite = quantite,
        longueurMm = if (isTigesEcrous) {
            // If formatting returns null, the trimmed raw text is kept; when not in tiges-écrous
            // mode, the length is stored as empty.
            RepereGenerator.formatLongueur(longueur)
                ?: longueur.trim()
        } else "",
        noExpeditionBl = noExpeditionBl.trim(),
        noCoulee = noCoulee.trim(),
        prixHtUnite = prixHtUniteText.toDoubleFr() ?: 0.0,
        typeStandard = type,
        certifFileName = certifFileName
    )
}
