/*
 * Compares ContactMail by actif alone: negated, true becomes false, which compareValues orders
 * first.
 */
package com.quaneza.atelierpresto.ui

import com.quaneza.atelierpresto.model.ContactMail

// Active contacts first.
object ContactMailActifComparator : Comparator<ContactMail> {
    override fun compare(a: ContactMail, b: ContactMail): Int =
        compareValues(!a.actif, !b.actif)
}
