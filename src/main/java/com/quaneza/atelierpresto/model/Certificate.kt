/*
 * Holds one received material certificate as an immutable value, with supplier, steel grade, heat
 * and batch identification, quantity and test results.
 */
package com.quaneza.atelierpresto.model

/**
 * Test values stay free-form strings, empty when absent; unless given, standard is EN 10204 3.1,
 * unit "pcs" and status CONFORME.
 */
data class Certificate(
    val id: String,
    val reference: String,
    val materialType: MaterialType,
    val designation: String,
    val steelGrade: String,
    val heatNumber: String,
    val batchNumber: String,
    val supplier: String,
    val standard: CertificateStandard = CertificateStandard.EN10204_3_1,
    val dateReceived: String,
    val dimensions: String,
    val quantity: Int,
    val unit: String = "pcs",
    val status: ConformityStatus = ConformityStatus.CONFORME,
    val mechanicalYieldStrength: String = "",
    val tensileStrength: String = "",
    val elongation: String = "",
    val carbonContent: String = "",
    val documentFileName: String = "",
    val notes: String = ""
)
