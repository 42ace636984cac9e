package com.alvobex.app

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import org.json.JSONObject

/** Klijent servera (shared/api.md): adresa i token iz Prefs, pri svakom pozivu iznova. */
class Api(private val prefs: Prefs) {

    fun activate(licenseKey: String, deviceId: String): JSONObject =
        JSONObject(String(call("POST", "/api/v1/auth/activate",
            JSONObject().put("license_key", licenseKey).put("device_id", deviceId))))

    fun chirpParams(d: Int, ms: Int): JSONObject =
        JSONObject(String(call("GET", "/api/v1/audio/chirp-params?pipe_diameter_mm=$d&duration_ms=$ms")))

    /** The file appears only once fully read, so a broken download leaves no partial file. */
    fun download(path: String, file: File) {
        val tmp = File(file.path + ".part")
        tmp.writeBytes(call("GET", path))
        if (!tmp.renameTo(file)) throw IOException("Ne mogu spremiti ${file.name}")
    }

    fun scan(meta: JSONObject, wav: ByteArray): JSONObject =
        JSONObject(String(call("POST", "/api/v1/scans",
            JSONObject().put("meta", meta).put("wav_base64", Base64.getEncoder().encodeToString(wav)))))

    private fun call(method: String, path: String, body: JSONObject? = null): ByteArray {
        val conn = try {
            URL(prefs.serverUrl + path).openConnection() as HttpURLConnection
        } catch (e: IOException) {
            throw NetworkException("Neispravna adresa servera.", e)
        }
        try {
            conn.requestMethod = method
            conn.connectTimeout = 10_000
            conn.readTimeout = 30_000
            prefs.token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val status = conn.responseCode
            // Any answer, a refusal too, shows that the server is reachable.
            prefs.lastOnlineMs = System.currentTimeMillis()
            if (status < 400) return conn.inputStream.use { it.readBytes() }
            val text = conn.errorStream?.use { String(it.readBytes()) } ?: ""
            // A body that is not JSON gives an empty code and message.
            val err = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            throw ApiException(status, err.optString("code"), err.optString("message"), err)
        } catch (e: IOException) {
            throw NetworkException("Server nije dostupan.", e)
        } finally {
            conn.disconnect()
        }
    }
}
