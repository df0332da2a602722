/*
 * Lists certificate standards, each paired with a readable label string.
 */
package com.quaneza.atelierpresto.model

enum class CertificateStandard(val label: String) {
    EN10204_3_1("EN 10204 3.1"),
    EN10204_2_2("EN 10204 2.2"),
    EN10204_3_2("EN 10204 3.2"),
    ISO("ISO / Autre")
}
