package com.alvobex.app

/** Mrežna greška s porukom i opcionalnim uzrokom. */
class NetworkException(message: String, cause: Throwable? = null) : Exception(message, cause)
