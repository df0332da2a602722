package com.quaneza.atelierpresto.printing

import com.quaneza.atelierpresto.model.TigeEcrouItem

/** Étiquette à imprimer pour un article, avec son ID CCPU, en `copies` exemplaires. */
data class LabelJob(
    val item: TigeEcrouItem,
    val idCCPU: Long,
    val copies: Int = 1,
)
