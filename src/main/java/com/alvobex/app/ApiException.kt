package com.alvobex.app

import org.json.JSONObject

/** Odbijen zahtjev: HTTP status, strojni kod greške i cijelo tijelo odgovora. */
class ApiException(
    val httpStatus: Int,
    val code: String,
    message: String,
    val body: JSONObject,
) : Exception(message)
