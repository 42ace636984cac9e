// STAND-IN for the AlvoBex server, which can't be had here: it serves shared/api.md on loopback.
// Licence activation always refuses; it holds no token when it starts, so scans answer
// TOKEN_INVALID until test code hands it one. Scans are analysed for real (cross-correlation).
package com.alvobex.stubs

import com.alvobex.app.Wav
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class ServerStandIn(port: Int = 0) {
    /** Session token → plan. Empty at start; only test code adds to it. */
    val tokens = ConcurrentHashMap<String, String>()
    /** Session token → scans left, [START_SCANS] when unset; only test code sets it. */
    val scansLeft = ConcurrentHashMap<String, Int>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/") { ex ->
            val (status, body) = try { route(ex) } catch (e: Exception) {
                400 to error("BAD_REQUEST", "Neispravan zahtjev: ${e.message}")
            }
            val bytes = if (body is ByteArray) body else body.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", if (body is ByteArray) "audio/wav" else "application/json; charset=utf-8")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)

    private fun route(ex: HttpExchange): Pair<Int, Any> {
        val q = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val d = q["pipe_diameter_mm"]?.toInt() ?: 110
        val ms = q["duration_ms"]?.toInt() ?: CHIRP_MS
        // The whole request is read before any answer, so a refusal never breaks an upload.
        val body = ex.requestBody.readBytes()
        return when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "POST /api/v1/auth/activate" -> 404 to error("LICENSE_NOT_FOUND", "Licencni ključ nije pronađen.")
            "GET /api/v1/audio/chirp-params" -> 200 to params(d, ms)
            "GET /api/v1/audio/reference-chirp.wav" -> 200 to Wav.write(chirp(d, ms), RATE)
            "POST /api/v1/scans" -> scan(ex, body)
            else -> 404 to error("NOT_FOUND", "Nepoznata putanja.")
        }
    }

    private fun scan(ex: HttpExchange, body: ByteArray): Pair<Int, Any> {
        val auth = ex.requestHeaders.getFirst("Authorization")
            ?: return 401 to error("TOKEN_MISSING", "Nedostaje token.")
        val token = auth.removePrefix("Bearer ").trim()
        val plan = tokens[token] ?: return 401 to error("TOKEN_INVALID", "Token nije valjan.")
        val left = scansLeft[token] ?: START_SCANS
        if (left <= 0) return 402 to error("NO_SCANS_LEFT", "Nema preostalih skenova.")
        val req = JSONObject(String(body))
        val wavBytes = Base64.getDecoder().decode(req.getString("wav_base64"))
        if (wavBytes.size > MAX_UPLOAD) return 413 to error("FILE_TOO_LARGE", "Snimka je prevelika.")
        val meta = req.getJSONObject("meta")
        val x = Wav.read(wavBytes).samples.let { s -> DoubleArray(s.size) { s[it].toDouble() } }

        val issues = JSONArray()
        fun reject(code: String, msg: String) = issues.put(JSONObject().put("code", code).put("severity", "REJECTED").put("message", msg))
        if (clippedRuns(x) > 0) reject("CLIPPING", "Snimka je odsječena (clipping). Smanjite glasnoću.")
        if ((x.maxOfOrNull { abs(it) } ?: 0.0) < MIN_PEAK) reject("TOO_QUIET", "Snimka je pretiha — chirp se gotovo ne čuje.")
        if (issues.length() > 0) return 422 to error("AUDIO_QUALITY_REJECTED", "Snimka nije prošla provjeru kvalitete.")
            .put("quality", JSONObject().put("status", "REJECTED").put("issues", issues))
        val cal = meta.optJSONObject("calibration")
        if (cal != null && !(cal.optDouble("distance_m") > 0))
            return 422 to error("BAD_CALIBRATION", "Kalibracija traži referentnu udaljenost veću od nule (m).")

        scansLeft[token] = left - 1
        val out = analyse(x, meta.optInt("diameter_mm", 110), meta.optDouble("temp_c", 20.0))
        out.put("scan_id", UUID.randomUUID().toString()).put("plan", plan).put("status", "ACTIVE").put("scans_remaining", left - 1)
        if (plan == "DEMO") {
            val amp = out.remove("echo_amplitude") as JSONArray
            for (k in listOf("distance_axis_m", "distance_m", "reflections", "fittings", "suspects")) out.remove(k)
            val bins = 48
            out.put("masked_preview", JSONArray((0 until bins).map { b ->
                (b * amp.length() / bins until (b + 1) * amp.length() / bins).maxOfOrNull { amp.getDouble(it) } ?: 0.0
            }))
        }
        return 200 to out
    }

    companion object {
        const val RATE = 48_000
        const val CHIRP_MS = 300
        const val PREROLL_MS = 150
        const val MAX_RANGE_M = 60.0
        const val MAX_UPLOAD = 8 * 1024 * 1024
        const val MIN_PEAK = 1000.0
        const val START_SCANS = 100
        /** An echo must stand this far above the noise floor (10 dB). */
        const val DETECT = 3.16

        fun soundSpeed(tempC: Double) = 331.3 * sqrt(1 + tempC / 273.15)

        /** Plane-wave band: the upper edge below the first cross mode 1.84·c/(π·d). */
        fun band(d: Int): Pair<Double, Double> {
            val high = 0.9 * 1.84 * soundSpeed(20.0) / (PI * d / 1000.0)
            return high / 8 to high
        }

        fun params(d: Int, ms: Int): JSONObject {
            val (lo, hi) = band(d)
            val tail = (2 * MAX_RANGE_M / soundSpeed(20.0) * 1000).toInt()
            return JSONObject().put("f_low_hz", lo).put("f_high_hz", hi)
                .put("range_resolution_m", soundSpeed(20.0) / (2 * (hi - lo)))
                .put("recording_protocol", JSONObject().put("preroll_ms", PREROLL_MS).put("total_record_ms", PREROLL_MS + ms + tail))
        }

        /** Linear sweep with 5 ms raised-cosine fades. */
        fun chirp(d: Int, ms: Int): ShortArray {
            val (lo, hi) = band(d)
            val n = ms * RATE / 1000
            val fade = RATE / 200
            val t = ms / 1000.0
            return ShortArray(n) { i ->
                val s = i.toDouble() / RATE
                val env = if (i < fade) 0.5 - 0.5 * cos(PI * i / fade)
                    else if (i >= n - fade) 0.5 - 0.5 * cos(PI * (n - 1 - i) / fade) else 1.0
                (0.8 * 32767 * env * sin(2 * PI * (lo * s + (hi - lo) * s * s / (2 * t)))).toInt().toShort()
            }
        }

        fun clippedRuns(x: DoubleArray): Int {
            var runs = 0; var run = 0
            for (v in x) if (abs(v) >= 32440) { if (++run == 3) runs++ } else run = 0
            return runs
        }

        private fun error(code: String, message: String) = JSONObject().put("code", code).put("message", message)

        /** In-place radix-2 FFT; [inverse] scales by 1/n. */
        private fun fft(re: DoubleArray, im: DoubleArray, inverse: Boolean) {
            val n = re.size
            var j = 0
            for (i in 1 until n) {
                var bit = n shr 1
                while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
                j = j xor bit
                if (i < j) { var t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t }
            }
            var len = 2
            while (len <= n) {
                val ang = 2 * PI / len * (if (inverse) 1 else -1)
                for (i in 0 until n step len) for (k in 0 until len / 2) {
                    val wr = cos(ang * k); val wi = sin(ang * k)
                    val a = i + k; val b = a + len / 2
                    val xr = re[b] * wr - im[b] * wi; val xi = re[b] * wi + im[b] * wr
                    re[b] = re[a] - xr; im[b] = im[a] - xi; re[a] += xr; im[a] += xi
                }
                len = len shl 1
            }
            if (inverse) for (i in 0 until n) { re[i] /= n; im[i] /= n }
        }

        /** Analytic cross-correlation of x with r over lags 0..x.size-1: real part and envelope. */
        fun correlate(x: DoubleArray, r: DoubleArray): Pair<DoubleArray, DoubleArray> {
            var n = 1
            while (n < x.size + r.size) n = n shl 1
            val xr = x.copyOf(n); val xi = DoubleArray(n)
            val rr = r.copyOf(n); val ri = DoubleArray(n)
            fft(xr, xi, false); fft(rr, ri, false)
            for (k in 0 until n) {
                // X·conj(R), negative frequencies dropped for the analytic signal.
                val w = if (k == 0 || k == n / 2) 1.0 else if (k < n / 2) 2.0 else 0.0
                val pr = xr[k] * rr[k] + xi[k] * ri[k]; val pi = xi[k] * rr[k] - xr[k] * ri[k]
                xr[k] = pr * w; xi[k] = pi * w
            }
            fft(xr, xi, true)
            return DoubleArray(x.size) { xr[it] } to DoubleArray(x.size) { hypot(xr[it], xi[it]) }
        }

        fun analyse(x: DoubleArray, d: Int, tempC: Double): JSONObject {
            val c = soundSpeed(tempC)
            val (lo, hi) = band(d)
            val ref = chirp(d, CHIRP_MS).let { s -> DoubleArray(s.size) { s[it].toDouble() } }
            val (corr, env) = correlate(x, ref)
            val ac = correlate(ref, ref).second.let { a -> DoubleArray(a.size) { a[it] / a[0] } }
            val mPerLag = c / (2.0 * RATE)
            // The direct sound is the strongest arrival; lags past x.size - ref.size see no whole chirp.
            val last = maxOf(x.size - ref.size, 1)
            val t0 = (0 until last).maxByOrNull { env[it] } ?: 0
            val top = env[t0].takeIf { it > 0 } ?: 1.0
            val end = min(last, t0 + (MAX_RANGE_M / mPerLag).toInt())
            val dead = ac.indices.last { ac[it] >= 0.05 }
            val floor = (t0 + dead until end).map { env[it] }.sorted().let { if (it.isEmpty()) top else it[it.size / 2] }
            fun sidelobe(lag: Int, at: Int) = env[at] * (abs(lag - at).let { if (it < ac.size) ac[it] else 0.0 })
            // Strongest first: a peak counts when it clears the noise and twice the sidelobes of those already kept.
            val kept = mutableListOf(t0)
            (t0 + dead + 1 until end - 1).filter { env[it] >= env[it - 1] && env[it] > env[it + 1] && env[it] > floor * DETECT }
                .sortedByDescending { env[it] }.take(400)
                .forEach { l -> if (kept.all { env[l] > 2 * sidelobe(l, it) }) kept += l }
            val peaks = kept.drop(1).take(12)
            fun dist(l: Int): Double {
                // Parabolic interpolation between neighbouring lags.
                val a = env[l - 1]; val b = env[l]; val e = env[l + 1]
                val off = if (a - 2 * b + e != 0.0) 0.5 * (a - e) / (a - 2 * b + e) else 0.0
                return (l - t0 + off) * mPerLag
            }
            val sign = if (corr[t0] >= 0) 1 else -1
            fun inverted(l: Int) = corr[l] * sign < 0
            val main = peaks.firstOrNull()

            val reflections = JSONArray(); val fittings = JSONArray(); val suspects = JSONArray()
            for (l in peaks.sorted()) {
                val m = dist(l)
                val role = when {
                    l == main -> "MAIN"
                    l < main!! -> if (inverted(l)) "FITTING" else "SUSPECT"
                    (2..4).any { k -> abs(m - k * dist(main)) < 2 * c / (2 * (hi - lo)) } -> "MULTIPLE"
                    else -> "BEYOND"
                }
                if (role == "FITTING") fittings.put(JSONObject().put("distance_m", m))
                if (role == "SUSPECT") suspects.put(JSONObject().put("distance_m", m))
                reflections.put(JSONObject().put("distance_m", m).put("level_db_rel_t0", 20 * log10(env[l] / top))
                    .put("snr_db", 20 * log10(env[l] / floor)).put("polarity", if (inverted(l)) "INVERTED" else "SAME").put("role", role))
            }
            val step = maxOf(1, (end - t0) / 800)
            val axis = JSONArray(); val amp = JSONArray()
            for (i in t0 until end step step) {
                axis.put((i - t0) * mPerLag)
                amp.put((i until min(i + step, end)).maxOf { env[it] } / top)
            }
            val out = JSONObject().put("distance_axis_m", axis).put("echo_amplitude", amp)
                .put("dead_zone_m", dead * mPerLag).put("sound_speed_mps", c)
                .put("range_resolution_m", c / (2 * (hi - lo))).put("max_range_m", (end - t0) * mPerLag)
                .put("chirp", JSONObject().put("f_low_hz", lo).put("f_high_hz", hi))
                .put("reflections", reflections).put("fittings", fittings).put("suspects", suspects)
            val quality = JSONObject().put("status", "OK").put("issues", JSONArray())
            if (main == null) {
                out.put("anomaly_type", "CLEAR").put("reflection_detected", false).put("confidence", 80.0)
            } else {
                val snr = 20 * log10(env[main] / floor)
                out.put("distance_m", dist(main)).put("reflection_detected", true)
                    .put("anomaly_type", if (inverted(main)) "OPEN_END_OR_JOINT_SEPARATION" else "PIPE_END_OR_BLOCKAGE")
                    .put("confidence", ((snr - 6) * 4).coerceIn(5.0, 99.0))
                if (snr < 20) quality.put("status", "WARNING").put("issues", JSONArray().put(JSONObject()
                    .put("code", "LOW_SNR").put("severity", "WARNING").put("message", "Slaba jeka (SNR ${snr.toInt()} dB).")))
            }
            if (suspects.length() > 0) out.put("warning", "Jeka istog polariteta prije glavne jeke: moguća djelomična prepreka.")
            return out.put("quality", quality)
        }
    }
}

/** By hand: see README (port from -Dstub.port, 8050 by default). */
fun main() {
    val server = ServerStandIn(System.getProperty("stub.port", "8050").toInt()).start()
    println("Server stand-in: ${server.url}")
}
