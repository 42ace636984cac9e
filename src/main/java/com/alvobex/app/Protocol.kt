package com.alvobex.app

/** Parâmetros do protocolo de medição. */
data class Protocol(
    val prerollMs: Int,
    val totalRecordMs: Int,
    val fLowHz: Double,
    val fHighHz: Double,
    val rangeResolutionM: Double,
)
