/*
 * Builds the supplier-order request e-mail in two forms, an HTML body and a plain-text body, and
 * returns them together as a Pair. Whether it asks for verification or for approval depends only
 * on the ActionCommande passed in, and that choice sets the title, the wording and the extra table
 * row. One list of label/value rows feeds both bodies, so the two always show the same fields in
 * the same order. Free text is run through echapperHtml only in the HTML body; the plain-text body
 * uses the raw values.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.model.ActionCommande
import com.quaneza.atelierpresto.model.CommandeFournisseur

/** Échappe les caractères spéciaux HTML d'un texte libre avant de l'injecter dans le corps HTML. */
private fun String.echapperHtml(): String =
    replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

/** Lien direct vers la page de validation AWP d'une commande. */
private fun lienValidation(idCommande: Int): String =
    "https://validation.example/VULCAIN_WEB/FR/Commande_fournisseurs/Validation_AWP/Bon-de-commande-awp.awp?P1=$idCommande"

/**
 * Composition du message de demande (HTML + texte brut) : en-tête, salutation, tableau des données
 * (fournisseur, rédacteur, affectation, affaire et, pour une approbation, « vérifiée par »),
 * montant total HT, commentaire optionnel, bouton d'action et mentions de bas de page.
 * Les valeurs vides sont affichées « — ».
 */
internal fun messageDemande(
    c: CommandeFournisseur,
    action: ActionCommande,
    auteur: String,
    commentaire: String
): Pair<String, String> {
    // Only DEMANDER_VALIDATION counts as verification; every other action gets the approval
    // wording and the extra "Vérifiée par" row.
    val verification = action == ActionCommande.DEMANDER_VALIDATION
    val titre = if (verification) "Demande de vérification" else "Demande d'approbation"
    val nature = if (verification) "vérification" else "approbation"
    // The button link carries the order number as its only query parameter, so both bodies point
    // to the same order shown in the title.
    val lien = lienValidation(c.numero)
    // The amount is formatted once and reused in both bodies, so the HTML and text totals cannot
    // differ.
    val montant = formatMontant(c.totalHt, c.devise.symbole)

    // « Vérifiée par » n'est affiché que pour une demande d'approbation.
    val lignes = buildList {
        add("Fournisseur" to c.fournisseur)
        // A blank redacteur falls back to auteur, so the row names the requester rather than
        // showing "—".
        add("Rédacteur" to c.redacteur.ifBlank { auteur })
        add("Affectation" to c.affectation)
        add("Affaire n°" to c.affaire)
        // With this row, an approval has five rows and a verification has four; the verificateur
        // falls back to auteur when blank.
        if (!verification) add("Vérifiée par" to c.validation.verificateur.ifBlank { auteur })
    }

    // The layout uses nested tables with inline styles instead of a stylesheet.
    val html = buildString {
        appendLine("""<!DOCTYPE html>""")
        appendLine("""<html lang="fr">""")
        appendLine("""<head>""")
        appendLine("""    <meta charset="UTF-8">""")
        // The title is escaped like every other inserted text, even though it is always one of two
        // fixed strings.
        appendLine("""    <title>${titre.echapperHtml()} PF ${c.numero}</title>""")
        appendLine("""</head>""")
        appendLine("""<body style="margin: 0; padding: 20px; background-color: #eef4f1; font-family: Arial, sans-serif; color: #1f2937;">""")
        appendLine("""    <table border="0" cellpadding="0" cellspacing="0" width="100%" style="max-width: 680px; margin: 0 auto; background-color: #ffffff; border-radius: 24px; border-collapse: separate; border: 1px solid #dfe7e2; overflow: hidden;">""")
        appendLine("""        <tr>""")
        // background-color repeats the gradient's first colour, so a client that ignores the
        // gradient still shows a dark header behind the white text.
        appendLine("""            <td align="left" style="background: linear-gradient(135deg, #065f46 0%, #10b981 100%); background-color: #065f46; padding: 35px 40px;">""")
        appendLine("""                <div style="display: inline-block; font-size: 11px; letter-spacing: 1px; text-transform: uppercase; padding: 6px 12px; border-radius: 20px; background-color: rgba(255,255,255,0.2); color: #ffffff; margin-bottom: 15px; font-weight: bold;">""")
        appendLine("""                    SOCIÉTÉ EXEMPLE • VALIDATION ACHAT""")
        appendLine("""                </div>""")
        appendLine("""                <h1 style="margin: 0; font-size: 28px; color: #ffffff; line-height: 1.2; font-weight: bold;">""")
        appendLine("""                    ${titre.echapperHtml()}<br>Commande PF ${c.numero}""")
        appendLine("""                </h1>""")
        val phraseAction = if (verification) "contrôlée" else "approuvée"
        appendLine("""                <p style="margin: 10px 0 0; font-size: 14px; color: #e1f5fe; line-height: 1.5;">""")
        appendLine("""                    Une nouvelle commande fournisseur est prête à être $phraseAction. Merci de vérifier les informations ci-dessous avant validation.""")
        appendLine("""                </p>""")
        appendLine("""            </td>""")
        appendLine("""        </tr>""")
        appendLine("""        <tr>""")
        appendLine("""            <td style="padding: 35px 40px 20px;">""")
        appendLine("""                <p style="font-size: 15px; line-height: 1.6; color: #475569; margin: 0 0 25px;">""")
        appendLine("""                    Bonjour,<br><br>""")
        // A blank auteur becomes "Un utilisateur" before escaping, so the sentence never starts
        // with an empty name.
        appendLine("""                    ${auteur.ifBlank { "Un utilisateur" }.echapperHtml()} vous adresse une demande de $nature concernant une commande fournisseur. Retrouvez ci-dessous les principaux éléments pour effectuer votre contrôle rapidement.""")
        appendLine("""                </p>""")
        appendLine("""                <div style="background-color: #f8fbf9; border: 1px solid #dfece5; border-radius: 18px; padding: 25px;">""")
        appendLine("""                    <table border="0" cellpadding="0" cellspacing="0" width="100%">""")
        // The destructured pairs come from lignes, so adding a field there shows it in both
        // bodies.
        lignes.forEachIndexed { index, (libelle, valeur) ->
            val bordure = if (index < lignes.lastIndex) " border-bottom: 1px solid #e5e7eb;" else ""
            appendLine("""                        <tr>""")
            appendLine("""                            <td width="150" style="padding: 10px 0; font-size: 14px; color: #64748b; font-weight: bold;$bordure">${libelle.echapperHtml()}</td>""")
            // The value is trimmed, replaced by "—" if it is empty, and then escaped, so a value
            // of only spaces shows the dash.
            appendLine("""                            <td style="padding: 10px 0; font-size: 14px; color: #0f172a; font-weight: bold;$bordure">${valeur.trim().ifBlank { "—" }.echapperHtml()}</td>""")
            appendLine("""                        </tr>""")
        }
        appendLine("""                    </table>""")
        appendLine("""                    <table border="0" cellpadding="0" cellspacing="0" width="100%" style="margin-top: 20px;">""")
        appendLine("""                        <tr>""")
        appendLine("""                            <td style="background-color: #d1fae5; border: 1px solid #6ee7b7; border-radius: 14px; padding: 15px 20px;">""")
        appendLine("""                                <p style="margin: 0; font-size: 12px; color: #047857; text-transform: uppercase; font-weight: bold; letter-spacing: 0.5px;">Montant total HT</p>""")
        appendLine("""                                <p style="margin: 5px 0 0; font-size: 32px; color: #0f172a; font-weight: 800;">${montant.echapperHtml()}</p>""")
        appendLine("""                            </td>""")
        appendLine("""                        </tr>""")
        appendLine("""                    </table>""")
        appendLine("""                </div>""")
        // The comment block is left out entirely when the comment is blank, including whitespace
        // only.
        if (commentaire.isNotBlank()) {
            appendLine("""                <div style="margin-top: 20px; padding: 15px 20px; border-left: 4px solid #10b981; background-color: #f8fbf9; border-radius: 8px;">""")
            appendLine("""                    <p style="margin: 0; font-size: 12px; color: #047857; text-transform: uppercase; font-weight: bold; letter-spacing: 0.5px;">Commentaire</p>""")
            // Escaping runs before newlines become <br>, so the inserted tags stay markup while
            // any "<" the user typed is shown as text.
            appendLine("""                    <p style="margin: 5px 0 0; font-size: 14px; color: #1f2937; line-height: 1.5; font-style: italic;">${commentaire.echapperHtml().replace("\n", "<br>")}</p>""")
            appendLine("""                </div>""")
        }
        appendLine("""                <table border="0" cellpadding="0" cellspacing="0" width="100%" style="margin-top: 30px; text-align: center;">""")
        appendLine("""                    <tr>""")
        appendLine("""                        <td align="center">""")
        // The href is inserted without escaping; its only variable part is the Int order number.
        appendLine("""                            <a href="$lien" target="_blank" style="display: inline-block; background-color: #10b981; color: #ffffff; text-decoration: none; font-size: 16px; font-weight: bold; padding: 16px 35px; border-radius: 12px; border: 1px solid #065f46;">""")
        appendLine("""                                Ouvrir la demande de $nature""")
        appendLine("""                            </a>""")
        appendLine("""                            <p style="margin: 15px 0 0; font-size: 13px; color: #64748b;">Cliquez sur le bouton pour consulter la commande.</p>""")
        appendLine("""                        </td>""")
        appendLine("""                    </tr>""")
        appendLine("""                </table>""")
        appendLine("""            </td>""")
        appendLine("""        </tr>""")
        appendLine("""        <tr>""")
        appendLine("""            <td style="padding: 0 40px 35px; font-size: 12px; color: #94a3b8; line-height: 1.5;">""")
        appendLine("""                Cet e-mail a été généré automatiquement par votre système de gestion.<br>""")
        appendLine("""                Merci de ne pas répondre directement à ce message.""")
        appendLine("""            </td>""")
        appendLine("""        </tr>""")
        appendLine("""    </table>""")
        // append followed by appendLine gives the same output as the appendLine calls around it.
        append("""</body>""").appendLine()
        appendLine("""</html>""")
    }

    // The plain-text body repeats the same facts for clients that do not render HTML, with no
    // escaping applied.
    val texte = buildString {
        appendLine("Bonjour,")
        appendLine()
        appendLine("${auteur.ifBlank { "Un utilisateur" }} vous adresse une demande de $nature pour la commande PF ${c.numero}.")
        appendLine()
        // Rows use the same trim-and-dash rule as the HTML table, but without the border logic.
        lignes.forEach { (libelle, valeur) -> appendLine("- $libelle : ${valeur.trim().ifBlank { "—" }}") }
        appendLine("- Montant total HT : $montant")
        // The leading newline adds a blank line before the comment. Newlines inside the comment
        // are kept as they are.
        if (commentaire.isNotBlank()) appendLine("\nCommentaire :\n$commentaire")
        // The trailing newline plus appendLine's own newline leaves a blank line before the
        // footer.
        appendLine("\nOuvrir la demande de $nature :\n$lien\n")
        appendLine("Cet e-mail a été généré automatiquement par votre système de gestion.")
        appendLine("Merci de ne pas répondre directement à ce message.")
    }
    // The first element is the HTML body and the second is the plain text; callers depend on this
    // order.
    return html to texte
}
