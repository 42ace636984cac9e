@file:JvmName("StoreKt")

package com.alvobex.app

import org.json.JSONArray
import org.json.JSONObject

// ── JSON helpers ────────────────────────────────────────────────────────────

fun JSONObject.optNum(key: String): Double? =
    if (has(key) && !isNull(key)) optDouble(key).takeIf { !it.isNaN() } else null

/**
 * Returns null for a missing key, a JSON null, or an empty string.
 */
fun JSONObject.optStr(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotEmpty() } else null

/**
 * Non-numeric entries become 0.0, so the length is preserved.
 */
fun JSONArray.toDoubles(): DoubleArray = DoubleArray(length()) { optDouble(it, 0.0) }
