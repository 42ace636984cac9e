/*
 * Stores a reference chirp as a WAV file plus a JSON parameter file under the app's files
 * directory, with one pair per (d, ms) key. ensure fetches through Api whichever of the two files
 * is missing, and has reports whether both exist. load then reads both, checks the sample rate and
 * builds a Protocol. load reads the files directly, so ensure must have completed for the same key
 * first. clear empties the whole directory.
 */
package com.alvobex.app

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * Keš referentnog chirpa: WAV + metapodaci. Jednom preuzmemo, zatim koristimo lokalno.
 * Ključ (promjer, trajanje ms).
 */
class ChirpCache(ctx: Context) {
    private val dir = File(ctx.filesDir, "chirps").apply { mkdirs() }

    private fun wavFile(d: Int, ms: Int) = File(dir, "chirp_${d}_${ms}.wav")
    private fun paramsFile(d: Int, ms: Int) = File(dir, "params_${d}_${ms}.json")

    /**
     * A failed transfer can leave only one of the two files, so both are required here; ensure
     * then fetches just the missing one.
     */
    fun has(d: Int, ms: Int) = wavFile(d, ms).isFile && paramsFile(d, ms).isFile

    fun ensure(api: Api, d: Int, ms: Int) {
        // Each file is checked separately, so repeating ensure after a partial failure downloads
        // only what is absent.
        if (!paramsFile(d, ms).isFile) paramsFile(d, ms).writeText(api.chirpParams(d, ms).toString())
        if (!wavFile(d, ms).isFile)
            api.download("/api/v1/audio/reference-chirp.wav?pipe_diameter_mm=$d&duration_ms=$ms", wavFile(d, ms))
    }

    fun load(d: Int, ms: Int): Pair<Wav.Pcm, Protocol> {
        val pcm = Wav.read(wavFile(d, ms).readBytes())
        require(pcm.sampleRate == SAMPLE_RATE) { "Chirp mora biti 48000 Hz" }
        val params = JSONObject(paramsFile(d, ms).readText())
        val rec = params.optJSONObject("recording_protocol")
        val preroll = rec?.optInt("preroll_ms", 150) ?: 150
        // Example: preroll 150 and ms 300 give 150 + 300 + 754 = 1204 ms as the shortest allowed
        // recording.
        val minRecord = preroll + ms + MIN_TAIL_MS
        // A server total_record_ms below minRecord is raised to minRecord. Missing frequency or
        // resolution fields become 0.0.
        val proto = Protocol(preroll, maxOf(rec?.optInt("total_record_ms", minRecord) ?: minRecord, minRecord),
            params.optDouble("f_low_hz", 0.0), params.optDouble("f_high_hz", 0.0), params.optDouble("range_resolution_m", 0.0))
        return pcm to proto
    }

    /**
     * When listFiles returns null, nothing is deleted.
     */
    fun clear() { dir.listFiles()?.forEach { it.delete() } }
    companion object { const val SAMPLE_RATE = 48000; const val CHIRP_MS = 300; const val MIN_TAIL_MS = 754 }
}
