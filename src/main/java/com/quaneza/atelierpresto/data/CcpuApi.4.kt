package com.quaneza.atelierpresto.data

import com.quaneza.atelierpresto.model.AccesAdmin
import com.quaneza.atelierpresto.model.ResultatConnexion
import com.quaneza.atelierpresto.model.Utilisateur
import io.ktor.client.plugins.ResponseException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

object CcpuApi {

    // ── Authentification ──────────────────────────────────────────────────────

    /**
     * Lit la reponse de connexion du serveur. Tres tolerant :
     * forme [{...}], {...} ou booleen nu.
     */
    internal fun lireConnexion(body: String, login: String): ResultatConnexion {
        val racine = runCatching { Json.parseToJsonElement(body.trim()) }.getOrNull()
            ?: error("Réponse du serveur illisible.")
        val fiche: JsonObject? = when (racine) {
            is JsonObject -> racine
            is JsonArray -> racine.firstOrNull() as? JsonObject
            else -> null
        }
        if (fiche == null) {
            // Pas de fiche : le serveur a peut-etre repondu un simple booleen.
            val vrai = (racine as? JsonPrimitive)?.contentOrNull?.trim()?.lowercase()
                ?.let { it in setOf("true", "1", "vrai") } == true
            return if (vrai) ResultatConnexion.Autorise(Utilisateur(login = login))
                   else ResultatConnexion.Refuse("Identifiant ou mot de passe incorrect.")
        }
        val user = lireUtilisateur(fiche, login)
        val autorise = champBool(fiche, "autorise", "autorisé", "connexion", "resultat", "ok") ?: true
        val message = champTexte(fiche, "sMessage", "message")
        return when {
            !autorise -> ResultatConnexion.Refuse(message.ifEmpty { "Identifiant ou mot de passe incorrect." })
            !user.actif -> ResultatConnexion.Refuse(message.ifEmpty { "Ce compte est désactivé." })
            else -> ResultatConnexion.Autorise(user)
        }
    }

    private fun champBool(o: JsonObject, vararg cles: String): Boolean? {
        for (cle in cles) {
            val p = o[cle] as? JsonPrimitive ?: continue
            when (p.contentOrNull?.trim()?.lowercase()) {
                "1", "oui", "vrai", "true" -> return true
                "0", "non", "faux", "false", "" -> return false
            }
        }
        return null
    }

    private fun champTexte(o: JsonObject, vararg cles: String): String =
        cles.firstNotNullOfOrNull { (o[it] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { t -> t.isNotEmpty() } }
            .orEmpty()

    private fun lireUtilisateur(o: JsonObject, loginParDefaut: String): Utilisateur = Utilisateur(
        login = champTexte(o, "slogin", "login").ifEmpty { loginParDefaut },
        nom = champTexte(o, "nom"),
        prenom = champTexte(o, "prenom", "prénom"),
        email = champTexte(o, "email", "mail", "adresse_mail"),
        fonction = champTexte(o, "fonction"),
        redacteur = champBool(o, "redacteur", "rédacteur") ?: false,
        verificateur = champBool(o, "verificateur", "vérificateur") ?: false,
        approbateur = champBool(o, "approbateur") ?: false,
        droitModif = champBool(o, "bDroit_modif", "bdroit_modif", "droit_modif") ?: false,
        admin = champBool(o, "bAdministrateur", "badministrateur", "administrateur") ?: false,
        actif = champBool(o, "bActif", "actif", "utilisateur_actif") ?: true,
    )

    // ── Administration des comptes ────────────────────────────────────────────

    private fun JsonObjectBuilder.putAdmin(acces: AccesAdmin) {
        put("login_admin", acces.login)
        put("mot_de_passe_admin", acces.motDePasse)
    }

    /** Liste tous les comptes utilisateur du serveur, tries par login. */
    suspend fun listeUtilisateurs(acces: AccesAdmin): List<Utilisateur> {
        val payload = buildJsonObject { putAdmin(acces) }.toString()
        val body = try {
            tracked { listeUtilisateursBody(payload) }
        } catch (e: ResponseException) {
            throw IllegalStateException(
                faultString(e) ?: "Erreur serveur (${e.response.status.value})",
                e,
            )
        }
        val racine = runCatching { Json.parseToJsonElement(body.trim()) }.getOrNull()
        verifierReponse(body, "La liste des utilisateurs a été refusée par le serveur.")
        val tableau = (racine as? JsonArray)?.filterIsInstance<JsonObject>()
            ?: error("Réponse du serveur illisible.")
        return tableau
            .map { lireUtilisateur(it, "") }
            .filter { it.login.isNotEmpty() }
            .sortedBy { it.login }
    }

    /** Cree un compte. */
    suspend fun ajouterUtilisateur(acces: AccesAdmin, u: Utilisateur, motDePasse: String) {
        posterEnregistrement(
            "ajout_utilisateur_atelier",
            payloadUtilisateur(acces, u, motDePasse),
            "La création du compte a été refusée par le serveur.",
        )
    }

}
