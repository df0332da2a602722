/*
 * The MIME type of a file extension, for attachments sent by mail or opened on the desktop; the
 * JDK's own table of types does the lookup.
 */
package com.quaneza.atelierpresto

import java.net.URLConnection

/** Type MIME d'une extension (sans point) ; `application/octet-stream` si elle est inconnue. */
fun mimeTypeDe(extension: String): String =
    URLConnection.getFileNameMap().getContentTypeFor("fichier." + extension.trim().trimStart('.'))
        ?: "application/octet-stream"
