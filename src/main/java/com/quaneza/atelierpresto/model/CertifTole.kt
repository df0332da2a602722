package com.quaneza.atelierpresto.model

/** Une tôle — [item] + ses certificats. */
class CertifTole(val item: ToleItem, val pdfs: Map<ToleCertif, ByteArray>)
