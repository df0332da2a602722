/*
 * Stand-in of the company's JSON API, the server that data/CcpuApi talks to: that server can't be
 * had here. It answers every call of CcpuApi on 127.0.0.1, with the JSON shapes the client decodes,
 * and keeps its records in memory, seeded from stubs/ccpu-seed.json (users and their rights, sites,
 * suppliers and contacts, products, sheets and rods with their certificates, orders with lines,
 * delivery notes, price requests). The login checks the password; lists filter on their
 * parameters; saves create or change the records that later reads return; the purchase-order and
 * price-request PDFs are drawn with PDFBox from the record.
 */
package com.quaneza.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.round
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDFont
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts

private typealias Rec = MutableMap<String, JsonElement>

/** A refusal answered with an HTTP error code and `{"fault":{"faultstring":…}}`. */
private class Refus(val code: Int, message: String) : Exception(message)

class CcpuApiStandIn private constructor(private val server: HttpServer, seed: JsonObject) {

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    private fun table(seed: JsonObject, cle: String): MutableList<Rec> =
        (seed[cle] as? JsonArray).orEmpty().map { it.jsonObject.toMutableMap() }.toMutableList()

    private val utilisateurs = table(seed, "utilisateurs")
    private val imputations = table(seed, "imputations")
    private val affectations = table(seed, "affectations")
    private val typesPieceJointe = table(seed, "typesPieceJointe")
    private val fournisseurs = table(seed, "fournisseurs")
    private val contacts = table(seed, "contacts")
    private val produits = table(seed, "produits")
    private val toles = table(seed, "toles")
    private val tiges = table(seed, "tigesEcrous")
    private val commandes = table(seed, "commandes")
    private val bonsLivraison = table(seed, "bonsLivraison")
    private val demandes = table(seed, "demandesPrix")
    private val pieces = table(seed, "piecesJointes")
    private val configGmail = (seed["configGmail"] as? JsonObject).orEmpty()

    // ── Lecture des enregistrements ─────────────────────────────────────────────

    private fun JsonElement?.txt(): String = (this as? JsonPrimitive)?.contentOrNull ?: ""
    private fun Map<String, JsonElement>.s(k: String): String = this[k].txt()
    private fun Map<String, JsonElement>.l(k: String): Long = s(k).trim().let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() ?: 0L }
    private fun Map<String, JsonElement>.d(k: String): Double = s(k).trim().replace(',', '.').toDoubleOrNull() ?: 0.0
    private fun Map<String, JsonElement>.b(k: String): Boolean = s(k).trim().lowercase() in setOf("true", "1", "oui", "vrai")
    private fun Map<String, JsonElement>.o(k: String): Map<String, JsonElement> = (this[k] as? JsonObject).orEmpty()
    private fun Map<String, JsonElement>.a(k: String): List<Map<String, JsonElement>> =
        (this[k] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }

    private fun js(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to js(it.value) })
        is List<*> -> JsonArray(v.map(::js))
        else -> JsonPrimitive(v.toString())
    }

    private fun obj(vararg champs: Pair<String, Any?>) = JsonObject(champs.associate { it.first to js(it.second) })
    private fun ok(vararg champs: Pair<String, Any?>) = obj("Succes" to true, "MessageErreur" to "", *champs)
    private fun echec(message: String) = obj("Succes" to false, "MessageErreur" to message)
    private fun nouvelId(t: List<Rec>, cle: String) = (t.maxOfOrNull { it.l(cle) } ?: 0L) + 1
    private fun trouve(t: List<Rec>, cle: String, id: Any?, quoi: String): Rec =
        t.firstOrNull { it.s(cle) == id.toString() } ?: throw Refus(404, "$quoi $id introuvable.")
    private fun contient(texte: String, filtre: String) = filtre.isBlank() || texte.contains(filtre.trim(), ignoreCase = true)

    /** aaaammjj (format WebDev des saisies) → aaaa-mm-jj ; toute autre forme est gardée. */
    private fun iso(date: String): String =
        if (date.length == 8 && date.all { it.isDigit() }) "${date.take(4)}-${date.substring(4, 6)}-${date.takeLast(2)}" else date
    private fun fr(iso: String) = iso.take(10).split("-").takeIf { it.size == 3 }?.reversed()?.joinToString("/") ?: iso
    private fun maintenant() = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy 'à' HH:mm"))

    // ── Serveur ────────────────────────────────────────────────────────────────

    private fun traiter(ex: HttpExchange) {
        val (code, type, corps) = try {
            val chemin = ex.requestURI.path.trim('/').split('/').map { URLDecoder.decode(it, Charsets.UTF_8) }
            val texte = ex.requestBody.readBytes().decodeToString()
            val requete = if (texte.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(texte) as? JsonObject
                ?: throw Refus(400, "Corps JSON attendu.")
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
            when (val r = synchronized(this) { repondre(chemin, requete, query) }) {
                is ByteArray -> Triple(200, "application/pdf", r)
                else -> Triple(200, "application/json; charset=utf-8", r.toString().encodeToByteArray())
            }
        } catch (e: Exception) {
            val code = (e as? Refus)?.code ?: 500
            Triple(code, "application/json; charset=utf-8", obj("fault" to obj("faultstring" to (e.message ?: e.toString()))).toString().encodeToByteArray())
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, corps.size.toLong())
        ex.responseBody.use { it.write(corps) }
    }

    private fun repondre(p: List<String>, r: JsonObject, q: Map<String, String>): Any = when (p[0]) {
        "connect_atelier" -> connecter(r)
        "liste_utilisateurs_atelier" -> { admin(r); JsonArray(utilisateurs.sortedBy { it.s("login") }.map(::utilisateurJson)) }
        "ajout_utilisateur_atelier" -> { admin(r); enregistrerUtilisateur(r, creation = true) }
        "modification_utilisateur_atelier" -> { admin(r); enregistrerUtilisateur(r, creation = false) }
        "suppression_utilisateur_atelier" -> {
            admin(r)
            if (!utilisateurs.removeIf { it.s("login") == r.s("login") }) echec("Compte ${r.s("login")} introuvable.") else ok()
        }
        "liste_ccpu_tiges_ecrous" -> JsonArray(tiges.filter { it.l("nuance") == p[1].toLong() && it.l("imputation") == p[2].toLong() }.map(::ligneTige))
        "liste_toles_atelier" -> JsonArray(toles.filter { it.l("nuance") == p[1].toLong() && it.l("imputation") == p[2].toLong() }.map(::ligneTole))
        "info_certif_toles" -> JsonObject(trouve(toles, "id_certif", p[1], "Tôle"))
        "info_certif_tiges_ecrous" -> JsonObject(trouve(tiges, "id_certif", p[1], "Lot de tiges / écrous"))
        "ajout_modif_certif_toles" -> enregistrerCertif(toles, r, "date_commande")
        "ajout_modif_certif_tiges_ecrous" -> enregistrerCertif(tiges, r, "date_cde")
        "recup_infos_commande" -> lignesRecuperees(p[1].trim())
        "liste_commandes_fournisseurs" -> listeCommandes(r)
        "ws" -> ficheCommande(q["idCommande"].orEmpty())
        "creation_commande_fournisseur" -> creerCommande(r)
        "enregistrement_commande_fournisseur" -> enregistrerCommande(r)
        "annulation_commande_fournisseur" ->
            etape(r, setOf("En rédaction", "Attente de vérification", "Attente d'approbation", "Approuvée", "Envoyée"), "Annulée") {}
        "envoi_commande_fournisseur" ->
            etape(r, setOf("Approuvée", "Envoyée", "Réceptionnée", "Comptabilisée"), null) { it["DateHeureEnvoiMail"] = maintenant() }
        "demande_verification_commande" -> etape(r, setOf("En rédaction"), "Attente de vérification") {
            it["DateHeureRedaction"] = maintenant()
        }
        "demande_approbation_commande" -> etape(r, setOf("Attente de vérification"), "Attente d'approbation") {
            it["Verificateur"] = r.s("approbateur"); it["DateHeureVerification"] = maintenant()
        }
        "approbation_commande" -> etape(r, setOf("Attente d'approbation"), "Approuvée") {
            it["Approbateur"] = r.s("approbateur"); it["DateHeureApprobation"] = maintenant()
        }
        "edition_pdf_commande" -> pdfCommande(trouve(commandes, "idcommande", p[1], "Commande"), p[2].toLong())
        "visu_liste_commande_du_fournisseur" ->
            JsonArray(commandes.filter { it.l("idfournisseur") == p[1].toLong() }.sortedByDescending { it.l("idcommande") }.map(::ligneCommande))
        "liste_bon_livraison_commande" -> JsonArray(bonsLivraison.filter { it.l("idcommande") == p[1].toLong() }.map { JsonObject(it) })
        "ajout_bon_livraison_commande" -> ajouterBonLivraison(r)
        "liste_valideurs" -> JsonArray(utilisateurs.filter { it.b("bActif") && (it.b("verificateur") || it.b("approbateur")) }.map {
            obj("sPrenom_nom" to nomComplet(it), "sEmail" to it.s("email"), "bVerificateur" to it.b("verificateur"), "bApprobateur" to it.b("approbateur"))
        })
        "liste_piece_jointe_commande" -> piecesDe("commande", p[1].toLong())
        "liste_piece_jointe_demande_prix" -> piecesDe("demande_prix", p[1].toLong())
        "ajout_piece_jointe_commande" -> ajouterPiece("commande", r.l("idcommande"), r)
        "ajout_piece_jointe_demande_prix" -> ajouterPiece("demande_prix", r.l("iddemandeprix"), r)
        "supprimer_piece_jointe_commande", "supprimer_piece_jointe_demande_prix" ->
            if (pieces.removeIf { it.l("idpiece") == r.l("idpiece") }) ok() else echec("Pièce jointe introuvable.")
        "liste_type_piece_jointe" -> JsonArray(typesPieceJointe.map { JsonObject(it) })
        "liste_demande_prix_fournisseur" -> listeDemandes(r)
        "fiche_demande_prix" -> ficheDemande(trouve(demandes, "iddemande", p[1], "Demande de prix"))
        "ajout_demande_prix_fournisseur", "modification_demande_prix_fournisseur" -> enregistrerDemande(r)
        "pdf_demande_prix" -> pdfDemande(trouve(demandes, "iddemande", p[1], "Demande de prix"), trouve(fournisseurs, "idfournisseur", p[2], "Fournisseur"))
        "envoi_demande_prix" -> envoyerDemande(r)
        "transformer_demande_prix" -> {
            val d = trouve(demandes, "iddemande", r.l("iddemande"), "Demande de prix")
            d["statut"] = js("Clôturée"); d["idcommande"] = js(r.l("idcommande"))
            // Le serveur reprend les pièces jointes de la demande sur la commande créée.
            pieces.filter { it.s("cible") == "demande_prix" && it.l("idcible") == r.l("iddemande") }.forEach {
                pieces += (it + mapOf("idpiece" to js(nouvelId(pieces, "idpiece")), "cible" to js("commande"), "idcible" to js(r.l("idcommande")))).toMutableMap()
            }
            ok()
        }
        "annulation_demande_prix" -> {
            val d = trouve(demandes, "iddemande", r.l("iddemande"), "Demande de prix")
            if (d.s("statut") == "Clôturée") echec("La demande de prix ${d.s("iddemande")} est clôturée.") else { d["statut"] = js("Annulée"); ok() }
        }
        "config_gmail" -> configGmail[r.s("login")]?.let { JsonObject(mapOf("Succes" to js(true)) + it.jsonObject) }
            ?: echec("Aucun identifiant Gmail n'est configuré pour ${r.s("login")}.")
        "liste_des_fournisseurs" -> JsonArray(fournisseurs.filter { contient(it.s("nom_fournisseur"), r.s("sfournisseur")) }
            .sortedBy { it.s("nom_fournisseur") }
            .map { obj("idFournisseur" to it.l("idfournisseur"), "nom_fournisseur" to it.s("nom_fournisseur"), "suspendu" to it["suspendu"], "sous_surveillance" to it["sous_surveillance"]) })
        "liste_globale_fournisseurs" -> {
            val mots = r.s("recherche").split(Regex("\\s+")).filter { it.isNotBlank() }
            JsonArray(fournisseurs.filter { f ->
                mots.all { m -> listOf("nom_fournisseur", "adresse", "code_postal", "ville", "pays").any { contient(f.s(it), m) } }
            }.sortedBy { it.s("nom_fournisseur") }.map { JsonObject(it) })
        }
        "enregistrer_fournisseur" -> enregistrerFournisseur(r)
        "liste_produits_fournisseur" -> listeProduits(r) { it.l("idfournisseur") == r.l("idFournisseur") }
        "liste_globale_produits" -> listeProduits(r) { contient(nomFournisseur(it.l("idfournisseur")), r.s("fournisseur")) }
        "fiche_produit" -> ficheProduit(trouve(produits, "idProduit", p[1], "Produit"))
        "liste_contact_fournisseurs" -> JsonArray(contacts.filter { it.l("idfournisseur") == p[1].toLong() }.map { JsonObject(it) })
        "enregistrer_contact_fournisseur" -> enregistrerContact(r)
        "supprimer_contact_fournisseur" ->
            if (contacts.removeIf { it.l("idcontact") == r.l("idcontact") }) ok() else echec("Contact introuvable.")
        "liste_imputation" -> JsonArray(imputations.map { obj("idimputation" to it.l("idimputation"), "nom_site" to it.s("nom_site")) })
        "liste_affectation" -> JsonArray(affectations.map { JsonObject(it) })
        else -> throw Refus(404, "Service inconnu : ${p.joinToString("/")}")
    }

    // ── Comptes ────────────────────────────────────────────────────────────────

    private fun nomComplet(u: Map<String, JsonElement>) =
        listOf(u.s("prenom"), u.s("nom")).filter { it.isNotBlank() }.joinToString(" ").ifBlank { u.s("login") }

    private fun utilisateurJson(u: Map<String, JsonElement>) = obj(
        "slogin" to u.s("login"), "nom" to u.s("nom"), "prenom" to u.s("prenom"), "email" to u.s("email"),
        "fonction" to u.s("fonction"), "redacteur" to u.b("redacteur"), "verificateur" to u.b("verificateur"),
        "approbateur" to u.b("approbateur"), "bDroit_modif" to u.b("bDroit_modif"),
        "bAdministrateur" to u.b("bAdministrateur"), "bActif" to u.b("bActif"),
    )

    /** Le mot de passe est vérifié ; la revérification de session (verification, sans mot de passe) ne demande que le compte. */
    private fun connecter(r: JsonObject): JsonObject {
        val u = utilisateurs.firstOrNull { it.s("login").equals(r.s("login").trim(), ignoreCase = true) }
            ?: throw Refus(401, "Identifiant ou mot de passe incorrect.")
        if (!(r.b("verification") && "mot_de_passe" !in r) && u.s("mot_de_passe") != r.s("mot_de_passe"))
            throw Refus(401, "Identifiant ou mot de passe incorrect.")
        return utilisateurJson(u)
    }

    private fun admin(r: JsonObject) {
        utilisateurs.firstOrNull {
            it.s("login") == r.s("login_admin") && it.s("mot_de_passe") == r.s("mot_de_passe_admin") && it.b("bAdministrateur") && it.b("bActif")
        } ?: throw Refus(403, "Accès administrateur refusé.")
    }

    private fun enregistrerUtilisateur(r: JsonObject, creation: Boolean): JsonObject {
        val login = r.s("login").trim()
        val existant = utilisateurs.firstOrNull { it.s("login") == login }
        val u = when {
            login.isEmpty() -> return echec("Le login est obligatoire.")
            creation && existant != null -> return echec("Le compte $login existe déjà.")
            creation && r.s("mot_de_passe").isEmpty() -> return echec("Le mot de passe est obligatoire.")
            creation -> mutableMapOf<String, JsonElement>("bAdministrateur" to js(false)).also { utilisateurs += it }
            else -> existant ?: return echec("Compte $login introuvable.")
        }
        for (k in listOf("login", "mot_de_passe", "nom", "prenom", "email", "fonction", "redacteur", "verificateur", "approbateur", "bDroit_modif", "bActif"))
            r[k]?.let { u[k] = it }
        return ok()
    }

    // ── Stock : tôles, tiges et écrous ──────────────────────────────────────────

    private fun ligneTole(t: Rec) = obj(
        "idCCPU" to t.l("id_certif"), "repere" to t.s("repere"), "nUance" to t.s("nuance_txt"), "commande_num" to t.s("num_cde"),
        "date_commande" to t.s("date_commande"), "date_livraison" to t.s("date_livraison"), "num_ordre" to t.s("num_ordre"),
        "num_coule" to t.s("num_coule"), "epasseur" to t.d("epaisseur"), "stock" to t.b("stock"),
    )

    private fun ligneTige(t: Rec) = obj(
        "idCCPU" to t.l("id_certif"), "repere" to t.s("repere"),
        "type" to when (t.l("tiges_ou_ecrous")) { 2L -> "Tige"; 3L -> "Tige+Ecrou"; else -> "Ecrou" },
        "num_cde" to t.s("num_cde"), "date_commande" to t.s("date_cde"), "livre_le" to t.s("date_livraison"),
        "nUance" to t.s("nuance_txt"), "diametre" to t.s("diametre"), "diametre_txt" to "M" + t.s("diametre"),
        "quantite" to t.l("quantite"), "longueur" to t.l("longueur"),
    )

    /**
     * Création (id_certif absent ou nul) ou mise à jour d'un certificat. Les dates arrivent en
     * aaaammjj ; un certificat PDF vide efface celui qui était gardé, une clé absente le garde.
     */
    private fun enregistrerCertif(t: MutableList<Rec>, r: JsonObject, dateCommande: String): JsonObject {
        val id = r.l("id_certif").takeIf { it > 0 }
        val fiche = if (id == null) mutableMapOf<String, JsonElement>("id_certif" to js(nouvelId(t, "id_certif"))).also { t += it }
        else trouve(t, "id_certif", id, "Certificat")
        for ((k, v) in r) when {
            k == "id_certif" -> Unit
            (k.startsWith("certif_") || k.startsWith("cerif_") || k == "pdf_certif") && v.txt().isEmpty() -> fiche.remove(k)
            k == dateCommande || k == "date_livraison" -> fiche[k] = js(iso(v.txt()))
            else -> fiche[k] = v
        }
        return obj("id_certif" to fiche.l("id_certif"))
    }

    // ── Commandes fournisseurs ──────────────────────────────────────────────────

    private fun nomFournisseur(id: Long) = fournisseurs.firstOrNull { it.l("idfournisseur") == id }?.s("nom_fournisseur").orEmpty()
    private fun totalLigne(l: Map<String, JsonElement>) = l.d("quantite") * l.d("prixUht") * (1 - l.d("remise") / 100)
    private fun total(c: Rec) = round(c.a("lignes").sumOf(::totalLigne) * 100) / 100

    private fun ligneCommande(c: Rec) = obj(
        "idcommande" to c.l("idcommande"), "sFournisseur" to nomFournisseur(c.l("idfournisseur")),
        "date_commande" to c.s("date_commande"), "total_ht" to total(c), "redacteur" to c.s("redacteur"),
        "statut_commandes" to c.s("statut"),
    )

    private fun listeCommandes(r: JsonObject): JsonObject {
        val trouvees = commandes.filter {
            contient(it.s("redacteur"), r.s("redacteur")) && contient(it.s("num_affaire"), r.s("num_affaire")) &&
                contient(nomFournisseur(it.l("idfournisseur")), r.s("fournisseur")) &&
                (r.s("idcommande").isBlank() || it.s("idcommande") == r.s("idcommande").trim())
        }.sortedByDescending { it.l("idcommande") }
        fun au(statut: String) = trouvees.filter { it.s("statut") == statut }.map(::ligneCommande)
        val files = setOf("En rédaction", "Attente de vérification", "Attente d'approbation")
        return obj(
            "tabRedaction" to au("En rédaction"), "tabAVerifier" to au("Attente de vérification"),
            "tabAApprouver" to au("Attente d'approbation"),
            "tabEnCours" to trouvees.filter { it.s("statut") !in files }.map(::ligneCommande),
        )
    }

    private fun ficheCommande(id: String): JsonObject {
        val c = commandes.firstOrNull { it.s("idcommande") == id.trim() } ?: return echec("Commande $id introuvable.")
        val f = fournisseurs.firstOrNull { it.l("idfournisseur") == c.l("idfournisseur") }.orEmpty()
        val contact = contacts.firstOrNull { it.l("idcontact") == c.l("idcontact") }.orEmpty()
        val site = imputations.firstOrNull { it.l("idimputation") == c.l("idimputation") }.orEmpty()
        val email = utilisateurs.firstOrNull { nomComplet(it).equals(c.s("redacteur"), ignoreCase = true) }?.s("email").orEmpty()
        return ok(
            "DateCommande" to c.s("date_commande"), "DateLivraisonPrevue" to c.s("date_livraison"), "TotalHT" to total(c),
            "Observations" to c.s("observations"), "RefFournisseur" to c.s("ref_fournisseur"),
            "IDAffectation" to c.l("idaffectation"),
            "LibelleAffectation" to affectations.firstOrNull { it.l("id_affectation") == c.l("idaffectation") }?.s("nom_affectation"),
            "NumAffaireArtemis" to c.s("num_affaire"), "devise" to c.l("devise"),
            "sFournisseur" to obj(
                "IDfournisseur" to f.l("idfournisseur"), "Nom" to f.s("nom_fournisseur"), "Adresse" to f.s("adresse"),
                "CodePostal" to f.s("code_postal"), "Ville" to f.s("ville"), "Pays" to f.s("pays"),
                "sContact" to obj("IDcontact" to contact.l("idcontact"), "NomComplet" to contact.s("prenom_nom"),
                    "Email" to contact.s("email"), "Telephone" to contact.s("telephone")),
            ),
            "Livraison" to obj("IDsiteSociete" to site.l("idimputation"), "NomSociete" to site.s("nom_site"),
                "Adresse" to site.s("adresse"), "CodePostal" to site.s("code_postal"), "Ville" to site.s("ville")),
            "Workflow" to JsonObject(c.o("workflow") + ("Redacteur" to js(c.o("workflow").s("Redacteur").ifEmpty { c.s("redacteur") })) +
                ("adresseMailRedacteur" to js(email))),
            "tabLignes" to c["lignes"],
        )
    }

    private fun creerCommande(r: JsonObject): JsonObject {
        if (nomFournisseur(r.l("idFournisseur")).isEmpty()) return echec("Fournisseur ${r.l("idFournisseur")} inconnu.")
        val id = nouvelId(commandes, "idcommande")
        commandes += mutableMapOf(
            "idcommande" to js(id), "idfournisseur" to js(r.l("idFournisseur")), "idcontact" to (r["idContact"] ?: JsonNull),
            "idimputation" to js(r.l("idImputation")), "idaffectation" to js(r.l("idAffectation")),
            "redacteur" to js(r.s("redacteur")), "date_commande" to js(iso(r.s("date_commande")).ifEmpty { LocalDate.now().toString() }),
            "date_livraison" to js(""), "ref_fournisseur" to js(""), "num_affaire" to js(""), "observations" to js(""),
            "devise" to js(0), "statut" to js("En rédaction"), "workflow" to obj("Redacteur" to r.s("redacteur")), "lignes" to JsonArray(emptyList()),
        )
        return ok("IDcommande" to id)
    }

    private fun enregistrerCommande(r: JsonObject): JsonObject {
        val c = commandes.firstOrNull { it.l("idcommande") == r.l("idcommande") } ?: return echec("Commande ${r.l("idcommande")} introuvable.")
        if (c.s("statut") == "Annulée") return echec("La commande ${r.l("idcommande")} est annulée.")
        var prochaine = commandes.flatMap { it.a("lignes") }.maxOfOrNull { it.l("idLigne") } ?: 0L
        c["lignes"] = js(r.a("tabLignes").map { l ->
            mapOf(
                "idLigne" to (l.l("idLigne").takeIf { it > 0 } ?: ++prochaine), "ref_commande" to l.s("ref_commande"),
                "designation" to l.s("designation"), "quantite" to l.d("quantite"), "remise" to l.d("remise"), "prixUht" to l.d("prixUht"),
            )
        })
        r.s("date_commande").takeIf { it.isNotBlank() }?.let { c["date_commande"] = js(iso(it)) }
        c["date_livraison"] = js(iso(r.s("date_livraison")))
        for ((cle, champ) in listOf("ref_fournisseur" to "ref_fournisseur", "num_affaire" to "num_affaire", "observations" to "observations",
            "devise" to "devise", "idFournisseur" to "idfournisseur", "idContact" to "idcontact", "idImputation" to "idimputation",
            "idAffectation" to "idaffectation")) r[cle]?.let { c[champ] = it }
        return ok()
    }

    /** Passe la commande à l'étape suivante si son statut le permet (statut gardé quand [vers] est null). */
    private fun etape(r: JsonObject, depuis: Set<String>, vers: String?, workflow: (MutableMap<String, Any?>) -> Unit): JsonObject {
        val c = trouve(commandes, "idcommande", r.l("idcommande"), "Commande")
        if (c.s("statut") !in depuis) return echec("Impossible : la commande ${c.s("idcommande")} est au statut « ${c.s("statut")} ».")
        val w = HashMap<String, Any?>(c.o("workflow"))
        workflow(w)
        c["workflow"] = js(w)
        if (vers != null) c["statut"] = js(vers) else if (c.s("statut") == "Approuvée") c["statut"] = js("Envoyée")
        return ok("statut_commande" to c.s("statut"))
    }

    private fun lignesRecuperees(num: String): JsonArray {
        val c = commandes.firstOrNull { it.s("idcommande") == num } ?: return JsonArray(emptyList())
        val bl = bonsLivraison.lastOrNull { it.l("idcommande") == c.l("idcommande") }?.s("num_bl").orEmpty()
        return JsonArray(c.a("lignes").map {
            obj("ref" to it.s("ref_commande"), "designation" to it.s("designation"), "prixuht" to it.d("prixUht"), "qte" to it.d("quantite"),
                "num_bl" to bl, "date_commande" to c.s("date_commande").replace("-", ""), "date_livraison" to c.s("date_livraison").replace("-", ""))
        })
    }

    /** Un bon complet d'une commande envoyée la fait passer en « Réceptionnée ». */
    private fun ajouterBonLivraison(r: JsonObject): JsonObject {
        val c = trouve(commandes, "idcommande", r.l("idcommande"), "Commande")
        if (r.s("num_bl").isBlank()) return echec("Le numéro du bon de livraison est obligatoire.")
        bonsLivraison += mutableMapOf(
            "id_bl" to js(nouvelId(bonsLivraison, "id_bl")), "idcommande" to js(c.l("idcommande")), "num_bl" to js(r.s("num_bl")),
            "date_ajout" to js(r.s("date_reception")), "verificateur" to js(r.s("verificateur")), "apparobateur_bl" to js(""),
            "date_approbation" to js(""), "etat" to js(r.s("etat")), "nom_fichier" to js(r.s("nom_fichier")), "buff_pdf" to js(r.s("buff_pdf")),
        )
        if (r.s("etat") == "Complète" && c.s("statut") == "Envoyée") c["statut"] = js("Réceptionnée")
        return ok("statut_commande" to c.s("statut"))
    }

    // ── Pièces jointes ─────────────────────────────────────────────────────────

    private fun piecesDe(cible: String, id: Long) =
        JsonArray(pieces.filter { it.s("cible") == cible && it.l("idcible") == id }.map { JsonObject(it - "cible" - "idcible") })

    private fun ajouterPiece(cible: String, id: Long, r: JsonObject): JsonObject {
        pieces += mutableMapOf(
            "idpiece" to js(nouvelId(pieces, "idpiece")), "cible" to js(cible), "idcible" to js(id), "nom_piece" to js(r.s("nom_piece")),
            "type_piece" to js(r.s("type_piece")), "extension" to js(r.s("extension")), "piece_jointe" to js(r.s("piece_jointe")),
        )
        return ok()
    }

    // ── Demandes de prix ───────────────────────────────────────────────────────

    private fun listeDemandes(r: JsonObject) = JsonArray(demandes.filter { d ->
        (contient(d.s("objet"), r.s("recherche")) || contient(d.s("affaire"), r.s("recherche")) || d.s("iddemande") == r.s("recherche").trim()) &&
            contient(d.s("redacteur"), r.s("redacteur")) && (r.s("statut").isBlank() || d.s("statut") == r.s("statut"))
    }.sortedByDescending { it.l("iddemande") }.map { d ->
        obj("iddemande" to d.l("iddemande"), "date_demande" to d.s("date_demande"), "objet" to d.s("objet"), "affaire" to d.s("affaire"),
            "redacteur" to d.s("redacteur"), "statut" to d.s("statut"), "nb_fournisseurs" to d.a("fournisseurs").size,
            "nb_envois" to d.a("fournisseurs").count { it.s("date_envoi").isNotBlank() }, "idcommande" to d["idcommande"])
    })

    private fun ficheDemande(d: Rec) = JsonObject(d + ("fournisseurs" to js(d.a("fournisseurs").map { f ->
        val contact = contacts.firstOrNull { it.l("idcontact") == f.l("idcontact") }
        f + mapOf("nom_fournisseur" to js(nomFournisseur(f.l("idfournisseur"))), "email_contact" to js(contact?.s("email").orEmpty()))
    })))

    private fun enregistrerDemande(r: JsonObject): JsonObject {
        val id = r.l("iddemande").takeIf { it > 0 }
        val d = if (id == null) mutableMapOf<String, JsonElement>(
            "iddemande" to js(nouvelId(demandes, "iddemande")), "date_demande" to js(LocalDate.now().toString()),
            "redacteur" to js(r.s("redacteur")), "statut" to js("En rédaction"), "idcommande" to JsonNull,
        ).also { demandes += it } else trouve(demandes, "iddemande", id, "Demande de prix")
        if (d.s("statut") in setOf("Clôturée", "Annulée")) return echec("La demande de prix ${d.s("iddemande")} est ${d.s("statut").lowercase()}.")
        for (k in listOf("objet", "affaire", "idimputation", "date_reponse_souhaitee", "observations")) r[k]?.let { d[k] = it }
        var prochaine = demandes.flatMap { it.a("lignes") }.maxOfOrNull { it.l("idligne") } ?: 0L
        d["lignes"] = js(r.a("lignes").map { it + ("idligne" to js(it.l("idligne").takeIf { n -> n > 0 } ?: ++prochaine)) })
        val avant = d.a("fournisseurs")
        d["fournisseurs"] = js(r.a("fournisseurs").map { f ->
            f + ("date_envoi" to js(avant.firstOrNull { it.l("idfournisseur") == f.l("idfournisseur") }?.s("date_envoi").orEmpty()))
        })
        return ok("iddemande" to d.l("iddemande"))
    }

    private fun envoyerDemande(r: JsonObject): JsonObject {
        val d = trouve(demandes, "iddemande", r.l("iddemande"), "Demande de prix")
        val consultes = d.a("fournisseurs")
        if (consultes.none { it.l("idfournisseur") == r.l("idfournisseur") }) return echec("Ce fournisseur n'est pas consulté par la demande.")
        val heure = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm"))
        d["fournisseurs"] = js(consultes.map { if (it.l("idfournisseur") == r.l("idfournisseur")) it + ("date_envoi" to js(heure)) else it })
        if (d.s("statut") == "En rédaction") d["statut"] = js("Envoyée")
        return ok()
    }

    // ── Fournisseurs, contacts, produits ────────────────────────────────────────

    private fun enregistrerFournisseur(r: JsonObject): JsonObject {
        if (r.s("nom_fournisseur").isBlank()) return echec("Le nom du fournisseur est obligatoire.")
        val id = r.l("idfournisseur").takeIf { it > 0 }
        if (fournisseurs.any { it.s("nom_fournisseur").equals(r.s("nom_fournisseur").trim(), ignoreCase = true) && it.l("idfournisseur") != id })
            return echec("Un fournisseur nommé « ${r.s("nom_fournisseur").trim()} » existe déjà.")
        val f = if (id == null) mutableMapOf<String, JsonElement>("idfournisseur" to js(nouvelId(fournisseurs, "idfournisseur"))).also { fournisseurs += it }
        else trouve(fournisseurs, "idfournisseur", id, "Fournisseur")
        for (k in listOf("nom_fournisseur", "adresse", "code_postal", "ville", "pays", "suspendu", "sous_surveillance", "observation")) r[k]?.let { f[k] = it }
        return ok("idfournisseur" to f.l("idfournisseur"))
    }

    private fun enregistrerContact(r: JsonObject): JsonObject {
        val id = r.l("idcontact").takeIf { it > 0 }
        val c = if (id == null) mutableMapOf<String, JsonElement>("idcontact" to js(nouvelId(contacts, "idcontact"))).also { contacts += it }
        else trouve(contacts, "idcontact", id, "Contact")
        for (k in listOf("idfournisseur", "civilite", "prenom_nom", "email", "telephone", "actif")) r[k]?.let { c[k] = it }
        return ok("idcontact" to c.l("idcontact"))
    }

    private fun listeProduits(r: JsonObject, duFournisseur: (Rec) -> Boolean) = JsonArray(produits.filter {
        duFournisseur(it) && contient(it.s("ref_produit"), r.s("refproduit")) && contient(it.s("designation"), r.s("designation"))
    }.map {
        obj("idProduit" to it.l("idProduit"), "sFournisseur" to nomFournisseur(it.l("idfournisseur")), "ref_produit" to it.s("ref_produit"),
            "designation" to it.s("designation"), "prixAchat" to it.d("prixAchat"), "sfamille" to it.s("sfamille"), "sSous_famille" to it.s("sSous_famille"))
    })

    /** La photo d'un article : une image PNG d'une seule couleur (« #5B8DB8 »), en base64 ; aucune sans couleur. */
    private fun photoUnie(couleur: String): String {
        if (couleur.isBlank()) return ""
        val image = java.awt.image.BufferedImage(320, 240, java.awt.image.BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, 320, 240, IntArray(320 * 240) { couleur.removePrefix("#").toInt(16) }, 0, 320)
        val sortie = ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }
        return java.util.Base64.getEncoder().encodeToString(sortie.toByteArray())
    }

    /** L'historique des achats se lit dans les lignes des commandes du fournisseur qui portent la référence. */
    private fun ficheProduit(p: Rec): JsonObject {
        val historique = commandes.filter { it.l("idfournisseur") == p.l("idfournisseur") && it.s("statut") != "Annulée" }.flatMap { c ->
            c.a("lignes").filter { it.s("ref_commande").equals(p.s("ref_produit"), ignoreCase = true) }.map {
                obj("id_commande" to c.l("idcommande"), "date_commande" to c.s("date_commande"), "quantite" to it.d("quantite"), "prix_uht" to it.d("prixUht"))
            }
        }
        return obj(
            "reference" to p.s("ref_produit"), "libelle" to p.s("designation"), "description" to p.s("description"),
            "prix_achat_ht" to p.d("prixAchat"), "poids_kg" to p.d("poids_kg"), "gencode" to p.s("gencode"), "code_barre" to p.s("code_barre"),
            "plus_au_catalogue" to p.b("plus_au_catalogue"), "saisi_par" to p.s("saisi_par"), "saisi_le" to p.s("saisi_le"),
            "id_fournisseur" to p.l("idfournisseur"), "nom_fournisseur" to nomFournisseur(p.l("idfournisseur")),
            "libelle_famille" to p.s("sfamille"), "libelle_sous_famille" to p.s("sSous_famille"), "photo_base64" to photoUnie(p.s("photo_couleur")),
            "historique_commandes" to historique,
        )
    }

    // ── PDF ────────────────────────────────────────────────────────────────────

    private fun pdfCommande(c: Rec, devise: Long): ByteArray {
        val f = fournisseurs.first { it.l("idfournisseur") == c.l("idfournisseur") }
        val contact = contacts.firstOrNull { it.l("idcontact") == c.l("idcontact") }
        val site = imputations.firstOrNull { it.l("idimputation") == c.l("idimputation") }.orEmpty()
        val symbole = if (devise == 1L) "$" else "€"
        return Pdf("BON DE COMMANDE N° ${c.s("idcommande")}").apply {
            texte("Date : ${fr(c.s("date_commande"))}      Rédacteur : ${c.s("redacteur")}      Statut : ${c.s("statut")}")
            texte("Fournisseur : ${f.s("nom_fournisseur")}, ${f.s("adresse")}, ${f.s("code_postal")} ${f.s("ville")}, ${f.s("pays")}")
            contact?.let { texte("Contact : ${it.s("civilite")} ${it.s("prenom_nom")}  ${it.s("email")}  ${it.s("telephone")}") }
            texte("Livraison : ${site.s("nom_site")}, ${site.s("adresse")}, ${site.s("code_postal")} ${site.s("ville")}" +
                c.s("date_livraison").takeIf { it.isNotBlank() }?.let { " — prévue le ${fr(it)}" }.orEmpty())
            if (c.s("num_affaire").isNotBlank()) texte("Affaire : ${c.s("num_affaire")}")
            if (c.s("ref_fournisseur").isNotBlank()) texte("Votre référence : ${c.s("ref_fournisseur")}")
            saut()
            ligne(true, "Référence", "Désignation", "Qté", "PU HT", "Remise", "Total HT")
            c.a("lignes").forEach {
                ligne(false, it.s("ref_commande"), it.s("designation").replace("\r\n", " ").replace('\n', ' '), montant(it.d("quantite")),
                    montant(it.d("prixUht")), "${montant(it.d("remise"))} %", montant(totalLigne(it)))
            }
            saut()
            texte("Total HT : ${montant(total(c))} $symbole", gras = true)
            if (c.s("observations").isNotBlank()) c.s("observations").lines().forEach { texte(it) }
        }.octets()
    }

    private fun pdfDemande(d: Rec, f: Rec): ByteArray {
        val consulte = d.a("fournisseurs").firstOrNull { it.l("idfournisseur") == f.l("idfournisseur") }
            ?: throw Refus(404, "Ce fournisseur n'est pas consulté par la demande ${d.s("iddemande")}.")
        val contact = contacts.firstOrNull { it.l("idcontact") == consulte.l("idcontact") }
        return Pdf("DEMANDE DE PRIX N° ${d.s("iddemande")}").apply {
            texte("Date : ${fr(d.s("date_demande"))}      Demandeur : ${d.s("redacteur")}")
            texte("À : ${f.s("nom_fournisseur")}, ${f.s("adresse")}, ${f.s("code_postal")} ${f.s("ville")}, ${f.s("pays")}")
            contact?.let { texte("À l'attention de : ${it.s("civilite")} ${it.s("prenom_nom")}  ${it.s("email")}") }
            texte("Objet : ${d.s("objet")}")
            if (d.s("affaire").isNotBlank()) texte("Affaire : ${d.s("affaire")}")
            if (d.s("date_reponse_souhaitee").isNotBlank()) texte("Réponse souhaitée avant le ${fr(d.s("date_reponse_souhaitee"))}")
            saut()
            ligne(true, "Référence", "Désignation", "Qté", "", "", "")
            d.a("lignes").forEach { ligne(false, it.s("ref"), it.s("designation").replace("\r\n", " ").replace('\n', ' '), montant(it.d("quantite")), "", "", "") }
            saut()
            d.s("observations").lines().filter { it.isNotBlank() }.forEach { texte(it) }
        }.octets()
    }

    private fun montant(v: Double) = if (v == round(v)) v.toLong().toString() else "%.2f".format(v)

    /** Une page A4 (ou plus) de texte et de lignes de tableau, en Helvetica. */
    private class Pdf(titre: String) {
        private val doc = PDDocument()
        private val police = PDType1Font(Standard14Fonts.FontName.HELVETICA)
        private val gras = PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD)
        private var flux = nouvellePage()
        private var y = 800f

        init { texte(titre, gras = true, taille = 16f); saut() }

        private fun nouvellePage(): PDPageContentStream {
            val page = PDPage(PDRectangle.A4)
            doc.addPage(page)
            y = 800f
            return PDPageContentStream(doc, page)
        }

        private fun ecrire(x: Float, t: String, p: PDFont, taille: Float) {
            // Les caractères que la police standard ne sait pas coder deviennent « ? ».
            val propre = t.map { c -> if (runCatching { p.encode(c.toString()) }.isSuccess) c else '?' }.joinToString("")
            flux.beginText(); flux.setFont(p, taille); flux.newLineAtOffset(x, y); flux.showText(propre); flux.endText()
        }

        private fun place(hauteur: Float) {
            if (y - hauteur < 40f) { flux.close(); flux = nouvellePage() }
            y -= hauteur
        }

        fun texte(t: String, gras: Boolean = false, taille: Float = 10f) { place(taille + 4); ecrire(40f, t, if (gras) this.gras else police, taille) }
        fun saut() { y -= 8f }
        fun ligne(entete: Boolean, vararg cellules: String) {
            place(14f)
            val x = floatArrayOf(40f, 130f, 360f, 410f, 470f, 520f)
            cellules.forEachIndexed { i, c -> ecrire(x[i], if (i == 1) c.take(48) else c, if (entete) gras else police, 9f) }
        }

        fun octets(): ByteArray {
            flux.close()
            return ByteArrayOutputStream().also { doc.save(it); doc.close() }.toByteArray()
        }
    }

    companion object {
        /** Démarre le remplaçant sur 127.0.0.1 et [port] (0 : un port libre), avec les données de [seed]. */
        fun start(port: Int, seed: File = File(System.getProperty("stubs.api.seed") ?: "stubs/ccpu-seed.json")): CcpuApiStandIn {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val standIn = CcpuApiStandIn(server, Json.parseToJsonElement(seed.readText()).jsonObject)
            server.createContext("/") { standIn.traiter(it) }
            server.start()
            return standIn
        }
    }
}
