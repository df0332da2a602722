/*
 * Gives each dialog state holder a named property that forwards straight to its value, so reads
 * and writes go through Compose's MutableState and notify readers of that state. Every accessor is
 * private to this file, and the receiver type, not the name, decides which ones apply.
 */
package com.quaneza.atelierpresto.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import com.quaneza.atelierpresto.model.ContactMail
import com.quaneza.atelierpresto.model.PieceJointe

// Read and write accessors for the state values used by the price-request send dialog:
// recipients, suggestions, attachments, preview, errors, loading count and sending status.
private var MutableState<List<String>>.destinataires: List<String>
    get() = value
    set(nouvelleValeur) { value = nouvelleValeur }

/**
 * This shares the MutableState<String> receiver with objet, so either name reaches the value of
 * whichever state it is called on.
 */
private var MutableState<String>.saisieDestinataires: String
    get() = value
    set(nouvelleValeur) { value = nouvelleValeur }

private var MutableState<List<ContactMail>>.suggestions: List<ContactMail>
    get() = value
    set(nouvelleValeur) { value = nouvelleValeur }

private var MutableState<String>.objet: String
    get() = value
    set(nouvelleValeur) { value = nouvelleValeur }

private var MutableState<List<PieceJointe>>.autresPieces: List<PieceJointe>
    get() = value
    set(nouvelleValeur) { value = nouvelleValeur }

/**
 * choixPieces, envoiEnCours and mailEnvoye all extend MutableState<Boolean> and behave
 * identically.
 */
private var MutableState<Boolean>.choixPieces: Boolean
    get() = value
    set(nouvelleValeur) { value = nouvelleValeur }

/**
 * Null is stored and returned as given, with no check in the setter.
 */
private var MutableState<PieceJointe?>.pdf: PieceJointe?
    get() = value
    set(nouvelleValeur) { value = nouvelleValeur }

private var MutableState<ImageBitmap?>.apercu: ImageBitmap?
    get() = value
    set(nouvelleValeur) { value = nouvelleValeur }

private var MutableState<String?>.erreurPdf: String?
    get() = value
    set(nouvelleValeur) { value = nouvelleValeur }

/**
 * Any Int assigned is stored as is; nothing here bounds the count.
 */
private var MutableState<Int>.chargements: Int
    get() = value
    set(nouvelleValeur) { value = nouvelleValeur }

private var MutableState<Boolean>.envoiEnCours: Boolean
    get() = value
    set(nouvelleValeur) { value = nouvelleValeur }

private var MutableState<String?>.erreurEnvoi: String?
    get() = value
    set(nouvelleValeur) { value = nouvelleValeur }

private var MutableState<Boolean>.mailEnvoye: Boolean
    get() = value
    set(nouvelleValeur) { value = nouvelleValeur }
