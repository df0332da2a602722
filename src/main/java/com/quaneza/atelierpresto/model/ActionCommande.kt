/*
 * Models the supplier-order workflow as an enum where each action pairs a label with the statuses
 * it may start from and a target status. possible checks only the status; refus adds role and data
 * rules on top of it and returns the first blocking reason. appliquer runs no check itself and
 * returns a new order with the target status, an updated validation record and one event appended
 * to the journal. ENVOYER applied to an already sent order is a resend: the status stays the same.
 * destinataireRequis and destinatairesPossibles supply the next actor for the two actions that
 * hand the order on.
 */
package com.quaneza.atelierpresto.model

/**
 * Les actions de transition du workflow d'une commande fournisseur. Chaque action connaît ses
 * préconditions (statuts d'origine + règles de rôle), sa cible et son libellé.
 */
enum class ActionCommande(
    val label: String,
    /** Statuts d'origine autorisés. */
    private val depuis: Set<StatutCommandeFournisseur>,
    /** Statut cible. Le renvoi fournisseur ne change pas le statut — cf. [estRenvoi]. */
    private val vers: StatutCommandeFournisseur,
) {
    /**
     * Moves a draft to awaiting verification; it is one of the two actions that name a recipient,
     * here a verifier.
     */
    DEMANDER_VALIDATION(
        "Demande de validation", setOf(StatutCommandeFournisseur.EN_REDACTION),
        StatutCommandeFournisseur.ATTENTE_VERIFICATION,
    ),
    VERIFIER(
        "Vérifier", setOf(StatutCommandeFournisseur.ATTENTE_VERIFICATION),
        StatutCommandeFournisseur.ATTENTE_APPROBATION,
    ),
    APPROUVER(
        "Approuver", setOf(StatutCommandeFournisseur.ATTENTE_APPROBATION),
        StatutCommandeFournisseur.APPROUVEE,
    ),
    /**
     * Also allowed from sent, received and posted orders so it can be repeated; from those
     * statuses estRenvoi is true and appliquer keeps the status.
     */
    ENVOYER(
        "Envoyer au fournisseur",
        setOf(
            StatutCommandeFournisseur.APPROUVEE,
            StatutCommandeFournisseur.ENVOYEE,
            StatutCommandeFournisseur.RECEPTIONNEE,
            StatutCommandeFournisseur.COMPTABILISEE,
        ),
        StatutCommandeFournisseur.ENVOYEE,
    ),
    RECEPTIONNER("Réceptionner", setOf(StatutCommandeFournisseur.ENVOYEE), StatutCommandeFournisseur.RECEPTIONNEE),
    COMPTABILISER("Comptabiliser", setOf(StatutCommandeFournisseur.RECEPTIONNEE), StatutCommandeFournisseur.COMPTABILISEE),
    /**
     * Any status before sending can go back to draft; appliquer then resets the validation record.
     */
    RETOUR_REDACTION(
        "Retour en rédaction",
        setOf(
            StatutCommandeFournisseur.ATTENTE_VERIFICATION,
            StatutCommandeFournisseur.ATTENTE_APPROBATION,
            StatutCommandeFournisseur.APPROUVEE,
        ),
        StatutCommandeFournisseur.EN_REDACTION,
    ),
    /**
     * Not offered once the order is received or posted, nor when it is already cancelled.
     */
    ANNULER(
        "Annuler la commande",
        setOf(
            StatutCommandeFournisseur.EN_REDACTION, StatutCommandeFournisseur.ATTENTE_VERIFICATION,
            StatutCommandeFournisseur.ATTENTE_APPROBATION, StatutCommandeFournisseur.APPROUVEE,
            StatutCommandeFournisseur.ENVOYEE,
        ),
        StatutCommandeFournisseur.ANNULEE,
    ),
    ;

    /** Vrai si l'action est applicable au statut courant — ignore les rôles (voir [refus]). */
    fun possible(c: CommandeFournisseur): Boolean = c.statut in depuis

    /** Vrai si l'action exige de choisir le prochain acteur (vérificateur ou approbateur). */
    val destinataireRequis: Boolean get() = this == DEMANDER_VALIDATION || this == VERIFIER

    /** Rôle attendu du destinataire quand [destinataireRequis]. */
    val roleDestinataire: String get() = if (this == DEMANDER_VALIDATION) "vérificateur" else "approbateur"

    /** Utilisateurs proposables en destinataire : seuls ceux qui portent le rôle attendu, et jamais
     * la personne connectée (sauf un administrateur qui demande la validation). */
    fun destinatairesPossibles(valideurs: List<Valideur>, u: Utilisateur?): List<Valideur> {
        // VERIFIER filters on the approver flag because it picks the approver for the next step;
        // any action other than DEMANDER_VALIDATION takes that branch.
        val avecRole = valideurs.filter { if (this == DEMANDER_VALIDATION) it.verificateur else it.approbateur }
        // Drops the signed-in user, matched case-insensitively by trimmed email when it is
        // non-blank, or else by trimmed full name. The filter is skipped when there is no user, or
        // when an administrator requests validation.
        return avecRole.filterNot { v ->
            u != null && (this != DEMANDER_VALIDATION || !u.administrateur) && (
                (u.email.isNotBlank() && v.email.equals(u.email.trim(), ignoreCase = true)) ||
                    v.nom.equals(u.nomComplet.trim(), ignoreCase = true)
                )
        }
    }

    /** Vrai pour le « renvoi fournisseur » : action ENVOYER depuis un statut déjà envoyé (hors
     * annulation). Ne change pas le statut. */
    fun estRenvoi(c: CommandeFournisseur): Boolean =
        this == ENVOYER && c.statut.ordinal >= StatutCommandeFournisseur.ENVOYEE.ordinal &&
            c.statut != StatutCommandeFournisseur.ANNULEE

    /** Libellé affiché — le renvoi fournisseur s'appelle explicitement ainsi. */
    fun libelle(c: CommandeFournisseur): String =
        if (estRenvoi(c)) "Renvoyer au fournisseur" else label

    /** Raison du refus (rôle ou précondition de données), `null` si autorisée. */
    fun refus(c: CommandeFournisseur, u: Utilisateur?): String? {
        // The status check comes first, so an action at the wrong status reports that reason even
        // when no one is signed in.
        if (!possible(c)) return "Impossible au statut « ${c.statut.label} »"
        if (u == null) return "Aucun utilisateur connecté"
        return when (this) {
            DEMANDER_VALIDATION -> when {
                c.fournisseur.isBlank() -> "Renseignez le fournisseur"
                // Lines whose designation is blank do not count, so an order with only empty lines
                // is refused.
                c.lignes.none { it.designation.isNotBlank() } -> "Ajoutez au moins une ligne"
                else -> null
            }
            // The role check runs before the drafter check. An administrator who is a verifier may
            // therefore verify their own order.
            VERIFIER -> when {
                !u.verificateur -> "Réservé aux vérificateurs"
                // Séparation des tâches : le rédacteur ne vérifie pas sa propre commande.
                u.nomComplet.equals(c.redacteur.trim(), ignoreCase = true) && !u.administrateur ->
                    "Le rédacteur ne peut pas vérifier sa propre commande"
                else -> null
            }
            APPROUVER -> if (!u.approbateur) "Réservé aux approbateurs" else null
            // The drafter is matched by name, ignoring case; holding either role is also enough.
            RETOUR_REDACTION, ANNULER ->
                if (!u.nomComplet.equals(c.redacteur, ignoreCase = true) && !u.verificateur && !u.approbateur)
                    "Réservé au rédacteur, aux vérificateurs et aux approbateurs" else null
            // Pas de règle de rôle pour ces actions.
            ENVOYER, RECEPTIONNER, COMPTABILISER -> null
        }
    }

    /** Applique l'action : cible + ligne horodatée d'auteur et de date (+ destinataire de demande/envoi). */
    fun appliquer(c: CommandeFournisseur, auteur: String, horodatage: String, destinataire: String = ""): CommandeFournisseur {
        val v = c.validation
        // Only the fields of the current step change; the fields of earlier steps are kept.
        val validation = when (this) {
            DEMANDER_VALIDATION -> v.copy(demandeEnvoyeeLe = horodatage, verificationDemandeeA = destinataire)
            VERIFIER -> v.copy(verificateur = auteur, verifieeLe = horodatage, approbationDemandeeA = destinataire)
            APPROUVER -> v.copy(approbateur = auteur, approuveeLe = horodatage)
            // Retour en rédaction : validations effacées (on repart de zéro).
            RETOUR_REDACTION -> ValidationCommande()
            // These actions only change the status and the journal.
            ANNULER, RECEPTIONNER, COMPTABILISER -> v
            // A resend overwrites the sender and the send date with the latest values.
            ENVOYER -> v.copy(expediteur = auteur, commandeEnvoyeeLe = horodatage)
        }
        // Renvoi fournisseur : pas de changement de statut, journal « Renvoi au fournisseur (…) ».
        if (estRenvoi(c)) {
            // The resend event records the status the order is in at that moment.
            val journalRenvoi = c.journal + EvenementCommande(
                horodatage, auteur, "Renvoi au fournisseur (${c.statut.label})",
            )
            return c.copy(validation = validation, journal = journalRenvoi)
        }
        // Builds text such as "Vérifier (old → new) · transmise à X"; the suffix appears only when
        // a recipient is given.
        val evenement = EvenementCommande(
            horodatage = horodatage,
            auteur = auteur,
            texte = "$label (${c.statut.label} → ${vers.label})" +
                if (destinataire.isNotBlank()) " · transmise à $destinataire" else "",
        )
        return c.copy(statut = vers, validation = validation, journal = c.journal + evenement)
    }

    /**
     * Later steps follow earlier ones in this list, which holds only the forward path.
     */
    companion object {
        /**
         * Le parcours linéaire normal, dans l'ordre : `ANNULER` et `RETOUR_REDACTION` sont mises à part.
         */
        val progression: List<ActionCommande> = listOf(
            DEMANDER_VALIDATION, VERIFIER, APPROUVER, ENVOYER, RECEPTIONNER, COMPTABILISER,
        )
    }
}
