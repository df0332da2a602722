package com.quaneza.atelierpresto.model

/** Une tige d'écrous — [item] + certificat éventuel. */
class CertifTigeEcrou(val item: TigeEcrouItem, val pdf: ByteArray?)
