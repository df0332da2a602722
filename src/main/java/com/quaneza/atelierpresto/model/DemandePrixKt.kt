@file:JvmName("DemandePrixKt")

package com.quaneza.atelierpresto.model

/** Sans espaces de bord, en minuscules, avec é/è ramenés à e, ç à c et ô à o. */
internal fun String.normaliser(): String =
    trim().lowercase()
        .replace('é', 'e').replace('è', 'e').replace('ç', 'c').replace('ô', 'o')
