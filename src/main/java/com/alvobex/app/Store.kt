/*
 * Keeps scan history and a queue of pending uploads in two directories under the app's files
 * directory, which are created when the Store is built. History file names start with the
 * timestamp zero-padded to 13 digits, so sorting by name also sorts by time. Each save trims
 * history to the newest MAX_HISTORY files. A pending item is a .wav file and a .json file that
 * share one base name, and the queue is returned oldest first.
 */
package com.alvobex.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.Locale

/** On-device persistence for scan history and the pending-upload queue. */
class Store(ctx: Context) {
    private val historyDir = File(ctx.filesDir, "history").apply { mkdirs() }
    private val pendingDir = File(ctx.filesDir, "pending").apply { mkdirs() }

    @Throws(IOException::class, JSONException::class)
    fun saveHistory(r: ScanRecord) {
        // A ts of 1700000000000 with scan id "abc" gives "1700000000000_abc.json"; an empty scan
        // id becomes "local".
        val name = String.format(Locale.US, "%013d_%s.json", r.ts, r.scanId.ifEmpty { "local" })
        File(historyDir, name).writeText(r.toJson().toString())
        // Runs after the write, so a new record older than the 100 newest is deleted right away.
        historyDir.listFiles()?.filter { it.name.endsWith(".json") }
            ?.sortedByDescending { it.name }
            ?.drop(MAX_HISTORY)?.forEach { it.delete() }
    }

    /**
     * limit is applied before parsing, so unreadable or malformed files are skipped and can leave
     * fewer than limit records.
     */
    fun history(limit: Int): List<ScanRecord> =
        historyDir.listFiles()?.filter { it.name.endsWith(".json") }
            ?.sortedByDescending { it.name }
            ?.take(limit)?.mapNotNull { f ->
                runCatching {
                    val o = JSONObject(f.readText())
                    ScanRecord(o.getJSONObject("meta"), o.getJSONObject("response"))
                }.getOrNull()
            } ?: emptyList()

    // ── pending ─────────────────────────────────────────────────

    @Throws(IOException::class)
    fun savePending(wav: ByteArray, meta: JSONObject) {
        // Two items with the same ts overwrite each other's files.
        val base = String.format(Locale.US, "%013d", meta.optLong("ts"))
        // The audio is written before the metadata, and pending() lists items only by their .json
        // files.
        File(pendingDir, "$base.wav").writeBytes(wav)
        File(pendingDir, "$base.json").writeText(meta.toString())
    }

    class Pending(val wav: File, val meta: JSONObject)

    fun pending(): List<Pending> =
        pendingDir.listFiles()?.filter { it.name.endsWith(".json") }
            ?.sortedBy { it.name }?.mapNotNull { json ->
                val wav = File(pendingDir, json.name.removeSuffix(".json") + ".wav")
                // A .json whose .wav is missing, or whose JSON fails to parse, is skipped but left
                // on disk.
                if (wav.isFile) runCatching { Pending(wav, JSONObject(json.readText())) }.getOrNull()
                else null
            } ?: emptyList()

    fun removePending(p: Pending) {
        p.wav.delete()
        // Rebuilds the metadata path from the wav name, mirroring the naming in savePending.
        File(pendingDir, p.wav.name.removeSuffix(".wav") + ".json").delete()
    }

    companion object { const val MAX_HISTORY = 100 }
}

// ── JSON helpers ────────────────────────────────────────────────────────────

fun JSONObject.optNum(key: String): Double? =
    if (has(key) && !isNull(key)) optDouble(key).takeIf { !it.isNaN() } else null

/**
 * Treats an empty string like a missing or null key.
 */
fun JSONObject.optStr(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotEmpty() } else null

/**
 * Null or non-numeric entries become 0.0.
 */
fun JSONArray.toDoubles(): DoubleArray = DoubleArray(length()) { optDouble(it, 0.0) }
