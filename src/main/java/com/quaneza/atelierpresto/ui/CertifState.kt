package com.quaneza.atelierpresto.ui

// État de la certification : NONE, LOADING, READY ou ERROR.
internal enum class CertifState { NONE, LOADING, READY, ERROR }
