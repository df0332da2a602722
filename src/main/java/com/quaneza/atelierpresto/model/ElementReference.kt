package com.quaneza.atelierpresto.model

/** Un élément de référence (id, libellé et indicateurs). */
data class ElementReference(
    val id: Long,
    val libelle: String,
    val suspendu: Boolean = false,
    val sousSurveillance: Boolean = false
)
