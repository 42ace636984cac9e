/*
 * Wraps a stored scan's metadata and response JSON objects and exposes typed views of them. Every
 * property reads the JSON again on each access, and nothing is cached. Missing or null fields fall
 * back to fixed defaults, empty arrays or null. The nullable getters rely on the optNum and optStr
 * helpers in Store.kt, which also treat NaN numbers and empty strings as absent. toJson builds the
 * two-key envelope that Store writes to disk and reads back in history.
 */
package com.alvobex.app

import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/** A persisted scan: locally captured metadata plus the response JSON. */
class ScanRecord(
    val meta: JSONObject,
    val response: JSONObject,
) {
    /**
     * Defaults to 0 when absent, and Store builds file names from this value.
     */
    val ts: Long get() = meta.optLong("ts")
    val diameterMm: Int get() = meta.optInt("diameter_mm")
    /**
     * Falls back to 20.0 °C and "PVC" when the metadata lacks these keys.
     */
    val tempC: Double get() = meta.optDouble("temp_c", 20.0)
    val material: String get() = meta.optString("material", "PVC")
    val plan: String get() = response.optString("plan")
    /**
     * Only an exact, case-sensitive "DEMO" plan counts.
     */
    val isDemo: Boolean get() = plan == "DEMO"
    val scanId: String get() = response.optString("scan_id")
    val distanceM: Double? get() = response.optNum("distance_m")
    val anomaly: String? get() = response.optStr("anomaly_type")
    val confidence: Double? get() = response.optNum("confidence")
    /**
     * An explicit flag in the response wins; otherwise any present anomaly other than "CLEAR"
     * counts, so a missing anomaly_type yields false.
     */
    val reflectionDetected: Boolean
        get() = if (response.has("reflection_detected")) response.optBoolean("reflection_detected")
                else anomaly != null && anomaly != "CLEAR"

    /**
     * Entries that are not numbers become 0.0, so each array keeps the length of its JSON array.
     */
    val axis: DoubleArray? get() = response.optJSONArray("distance_axis_m")?.toDoubles()
    val amplitude: DoubleArray? get() = response.optJSONArray("echo_amplitude")?.toDoubles()
    val masked: DoubleArray? get() = response.optJSONArray("masked_preview")?.toDoubles()

    val deadZoneM: Double? get() = response.optNum("dead_zone_m")
    val soundSpeed: Double? get() = response.optNum("sound_speed_mps")
    val resolutionM: Double? get() = response.optNum("range_resolution_m")
    val maxRangeM: Double? get() = response.optNum("max_range_m")
    /**
     * optDouble returns NaN for a missing bound, which prints as "NaN"; bounds 2000.4 and 8000.6
     * give "2000–8001 Hz".
     */
    val chirpRange: String? get() = response.optJSONObject("chirp")?.let {
        String.format(Locale.US, "%.0f–%.0f Hz",
            it.optDouble("f_low_hz"), it.optDouble("f_high_hz"))
    }

    /** Reflection peaks listed in the response. */
    val reflections: List<Reflection>
        get() = response.optJSONArray("reflections")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let {
                    // Non-object entries are dropped; missing numeric fields become NaN and
                    // missing strings become "".
                    Reflection(it.optDouble("distance_m"), it.optDouble("level_db_rel_t0"),
                        it.optDouble("snr_db"), it.optString("polarity"), it.optString("role"))
                }
            }
        } ?: emptyList()

    /** Distances of suspect echoes, in meters. */
    val suspects: DoubleArray
        get() = response.optJSONArray("suspects")?.let { arr ->
            DoubleArray(arr.length()) { arr.optJSONObject(it)?.optDouble("distance_m") ?: 0.0 }
        } ?: DoubleArray(0)

    /** Optional warning text from the response. */
    val warning: String? get() = response.optStr("warning")

    /** Distances of detected fittings, in meters. */
    val fittings: DoubleArray
        get() = response.optJSONArray("fittings")?.let { arr ->
            DoubleArray(arr.length()) { arr.optJSONObject(it)?.optDouble("distance_m") ?: 0.0 }
        } ?: DoubleArray(0)

    /** Recording quality status; "OK" when absent. */
    val qualityStatus: String
        get() = response.optJSONObject("quality")?.optStr("status") ?: "OK"

    /**
     * Issues without a message yield "" and are then filtered out by isNotBlank, along with
     * whitespace-only messages.
     */
    val qualityIssues: List<String>
        get() = response.optJSONObject("quality")?.optJSONArray("issues")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("message") }
        }?.filter { it.isNotBlank() } ?: emptyList()

    /**
     * Nests meta and response under the exact keys that Store.history expects when it parses a
     * file back.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().put("meta", meta).put("response", response)
}
