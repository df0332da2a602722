/*
 * Currency enum mapped from numeric API ids, with display label and symbol.
 */
package com.quaneza.atelierpresto.model

enum class Devise(val label: String, val symbole: String, val apiId: Long) {
    EURO("Euro", "€", 0),
    DOLLAR("Dollars", "$", 1);

    companion object {
        /**
         * Unknown ids fall back to EURO.
         */
        fun depuisApi(id: Long): Devise = entries.firstOrNull { it.apiId == id } ?: EURO
    }
}
