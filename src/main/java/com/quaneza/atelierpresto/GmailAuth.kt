package com.quaneza.atelierpresto

/**
 * Fournit les jetons d'accès Gmail. L'implémentation dépend de la plate-forme.
 */
interface GmailAuth {
    /** Jeton valide ; lève une exception si l'utilisateur n'a pas autorisé Gmail. */
    suspend fun jeton(renouveler: Boolean = false): String

    /**
     * Indique si Gmail est déjà autorisé, sans invite. null si la plate-forme
     * ne peut pas le savoir : l'appelant doit alors se rabattre sur [jeton].
     */
    suspend fun estAutorise(): Boolean?

    /**
     * Oublie le compte Gmail autorisé. Sans effet par défaut.
     */
    suspend fun oublier() {}

    /** true si [oublier] est réellement utile. */
    val peutOublier: Boolean get() = false

    /** true si l'autorisation tient d'une session à la suivante. */
    val connexionDurable: Boolean get() = true
}

