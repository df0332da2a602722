/*
 * Builds a company email signature, either as an HTML table placed after an HTML message body or
 * as plain text lines. Both forms use the same optional user fields and drop any that are null or
 * blank. These fields sit around fixed lines for the company name, address, website and phone.
 * Only the HTML form escapes the user and address text through echappe.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.model.Utilisateur

private const val SOCIETE = "SOCIETE EXEMPLE"
private val ADRESSE_SOCIETE = listOf(
    "Zone d'activit\u00e9s de l'Exemple",
    "00000 Ville-Exemple",
    "France",
)
private const val SITE_WEB = "societe-exemple.example"
private const val TELEPHONE = "+ 33 (0) 0 00 00 00 01"
private const val TELEPHONE_LIEN = "+33000000001"
private const val FAX = "+ 33 (0) 0 00 00 00 02"
private const val LOGO =
    "https://societe-exemple.example/wp-content/uploads/logo-societe-exemple.webp"
private const val VERT = "#07AF29"
private const val GRIS = "#666666"

/** Mention indiquant que la signature est ajoutée automatiquement au mail. */
const val MENTION_SIGNATURE = "Votre signature est ajout\u00e9e automatiquement \u00e0 la fin du mail."

/**
 * Replaces the ampersand first, so the entities added by the later replacements are not escaped
 * again; for example a < b & c becomes a &lt; b &amp; c.
 */
private fun echappe(t: String): String = t
    .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/**
 * Corps de mail HTML suivi de la signature HTML de l'utilisateur.
 */
fun mailSigneHtml(message: String, u: Utilisateur?): String {
    // The message goes into the div unchanged, so any HTML it holds is kept; two line breaks then
    // separate it from the signature.
    return "<div dir=\"ltr\" style=\"color:#000000;font-family:verdana,arial,sans-serif;" +
        "font-size:13.3333px\">$message</div><br><br>" + signatureMailHtml(u)
}

/**
 * Signature HTML : tableau à trois colonnes (filet, texte, logo), chacune surmontée d'un filet vert.
 */
private fun signatureMailHtml(u: Utilisateur?): String {
    // One shared top-border style, so all three cells show the same green rule in line.
    val filet = "border-top:1px solid $VERT"
    return buildString {
        append(
            "<table width=\"89%\" cellspacing=\"0\" cellpadding=\"0\"><tbody><tr>"
        )
        // Colonne filet vert — largeur 5 px.
        append(
            "<td align=\"left\" width=\"5\" valign=\"top\" style=\"margin:0;padding:8px 13px 8px 0;$filet\">&nbsp;</td>"
        )
        // Colonne texte — largeur 421 px, avec le filet vert en haut.
        append(
            "<td align=\"left\" width=\"421\" valign=\"top\" style=\"font-family:verdana,arial,sans-serif;" +
                "margin:0;padding:8px 0;font-size:9pt;width:372px;vertical-align:top;color:$GRIS;$filet\">"
        )
        // A null user or a blank name skips the bold line, which leaves the company name first.
        u?.nomComplet?.takeIf { it.isNotBlank() }
            ?.let { append("<strong style=\"color:$VERT\">${echappe(it)}</strong><br>") }
        append("$SOCIETE<br>")
        u?.fonction?.takeIf { it.isNotBlank() }?.let { append("${echappe(it)}<br>") }
        ADRESSE_SOCIETE.forEach { append("${echappe(it)}<br>") }
        append("<br>")
        u?.email?.takeIf { it.isNotBlank() }
            ?.let { append("<a href=\"mailto:${echappe(it)}\">${echappe(it)}</a><br>") }
        append("<a href=\"https://www.$SITE_WEB\" target=\"_blank\">$SITE_WEB</a><br><br>")
        append(
            "Téléphone : <a href=\"tel:$TELEPHONE_LIEN\">$TELEPHONE</a><br>Fax : $FAX" +
                "</td>"
        )
        // Colonne logo — largeur 529 px, avec le filet vert en haut.
        append(
            "<td align=\"left\" width=\"529\" valign=\"top\" style=\"margin:0;padding:8px 13px 8px 0;$filet\">"
        )
        append(
            "<img src=\"$LOGO\" alt=\"Societe Exemple\" width=\"276\" height=\"62\" " +
                "style=\"padding:0;border:0;width:276px;height:62px\">"
        )
        append("</td></tr></tbody></table>")
    }
}

/** Version texte de la signature. */
fun signatureMailTexte(u: Utilisateur?): String {
    // The two empty strings give two blank lines before the signature once the list is joined with
    // newlines.
    val l = mutableListOf("", "")
    u?.nomComplet?.takeIf { it.isNotBlank() }?.let { l += it }
    l += SOCIETE
    u?.fonction?.takeIf { it.isNotBlank() }?.let { l += it }
    // Adds every address line, without escaping, since this form is plain text.
    l += ADRESSE_SOCIETE
    l += ""
    u?.email?.takeIf { it.isNotBlank() }?.let { l += it }
    l += "$SITE_WEB"
    l += ""
    l += "Téléphone : $TELEPHONE"
    l += "Fax : $FAX"
    // Lines are joined with single newlines, with no trailing newline after the fax line.
    return l.joinToString("\n")
}
