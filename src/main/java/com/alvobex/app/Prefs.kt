/*
 * Keeps the session, account, reading presets, calibration and server settings in a private
 * SharedPreferences file. Each property maps to one key: its getter reads with a default, and its
 * setter writes asynchronously through apply(). saveSession stores a server login response and
 * passes the account fields to applyAccount. applyAccount overwrites only the keys present in the
 * JSON, so partial responses keep older values.
 */
package com.alvobex.app

import android.content.Context
import android.content.SharedPreferences
import java.time.OffsetDateTime
import org.json.JSONObject

/** Persistência simples (SharedPreferences) da sessão, calibração e server URL. */
class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("alvobex", Context.MODE_PRIVATE)

    var serverUrl: String
        get() = sp.getString("server_url", DEFAULT_SERVER) ?: DEFAULT_SERVER
        set(v) = sp.edit().putString("server_url", v.trim().trimEnd('/')).apply()

    /**
     * Assigning null makes the getter return null again, the same as a never-saved token.
     */
    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()

    /**
     * Epoch milliseconds, set by saveSession. It is zero before the first session.
     */
    var tokenExpiresAtMs: Long
        get() = sp.getLong("token_exp", 0L)
        set(v) = sp.edit().putLong("token_exp", v).apply()

    var licenseKey: String?
        get() = sp.getString("license_key", null)
        set(v) = sp.edit().putString("license_key", v).apply()

    var plan: String?
        get() = sp.getString("plan", null)
        set(v) = sp.edit().putString("plan", v).apply()
    var status: String?
        get() = sp.getString("status", null)
        set(v) = sp.edit().putString("status", v).apply()
    /**
     * Reads zero until a server response supplies a value.
     */
    var scansRemaining: Int
        get() = sp.getInt("scans_remaining", 0)
        set(v) = sp.edit().putInt("scans_remaining", v).apply()
    var companyName: String?
        get() = sp.getString("company", null)
        set(v) = sp.edit().putString("company", v).apply()
    /** ISO-8601 da expiração da licença, ou null. */
    var licenseExpiresAt: String?
        get() = sp.getString("license_expires_at", null); set(v) = sp.edit().putString("license_expires_at", v).apply()
    /**
     * Defaults to 48 when unset. saveSession changes it only if the server sends the field.
     */
    var offlineGraceHours: Int
        get() = sp.getInt("offline_grace_hours", 48)
        set(v) = sp.edit().putInt("offline_grace_hours", v).apply()
    /**
     * Epoch milliseconds of the latest saveSession call. It is zero before the first one.
     */
    var lastOnlineMs: Long
        get() = sp.getLong("last_online", 0L)
        set(v) = sp.edit().putLong("last_online", v).apply()

    // Pré-configuração de leitura.
    var diameterMm: Int
        get() = sp.getInt("diameter_mm", 110); set(v) = sp.edit().putInt("diameter_mm", v).apply()
    /**
     * The preset defaults are 110 mm, 20 °C and "PVC" until the user changes them.
     */
    var tempC: Float
        get() = sp.getFloat("temp_c", 20f); set(v) = sp.edit().putFloat("temp_c", v).apply()
    var material: String
        get() = sp.getString("material", "PVC") ?: "PVC"; set(v) = sp.edit().putString("material", v).apply()

    // Modo calibração.
    var calibrationMode: Boolean
        get() = sp.getBoolean("calib_mode", false); set(v) = sp.edit().putBoolean("calib_mode", v).apply()
    // Tipo de calibração, por omissão "STRAIGHT_CAPPED".
    var calibrationType: String
        get() = sp.getString("calib_type", "STRAIGHT_CAPPED") ?: "STRAIGHT_CAPPED"
        set(v) = sp.edit().putString("calib_type", v).apply()
    // Distância de referência da calibração.
    var calibrationDistance: String
        get() = sp.getString("calib_distance", "") ?: ""
        set(v) = sp.edit().putString("calib_distance", v).apply()
    var calibrationNote: String
        get() = sp.getString("calib_note", "") ?: ""
        set(v) = sp.edit().putString("calib_note", v).apply()

    // Modo desenvolvedor.
    var devMode: Boolean
        get() = sp.getBoolean("dev_mode", false); set(v) = sp.edit().putBoolean("dev_mode", v).apply()

    // Cabeçalho do relatório.
    var reportHeader: String
        get() = sp.getString("report_header", "") ?: ""; set(v) = sp.edit().putString("report_header", v).apply()

    // Timestamp da última verificação de atualização.
    var lastUpdateCheckMs: Long
        get() = sp.getLong("last_update_check", 0L)
        set(v) = sp.edit().putLong("last_update_check", v).apply()

    /**
     * Of these constants, only DEFAULT_SERVER is read inside this class.
     */
    companion object {
        // URLs do servidor: produção, LAN ou Tailscale.
        const val DEFAULT_SERVER = "https://api.vendor.example"
        const val SERVER_PROD = "https://api.vendor.example"
        const val SERVER_LAN = "http://192.168.1.216:8050"
        const val SERVER_TAILSCALE = "http://100.74.184.93:8050"

        /** Converte uma data ISO-8601 em epoch ms; null se vazia ou inválida. */
        fun parseIso(s: String?): Long? = try {
            // Null or blank input returns null before any parsing. Text without a zone offset
            // makes the parse throw, and that also yields null.
            if (s.isNullOrBlank()) null else OffsetDateTime.parse(s).toInstant().toEpochMilli()
        } catch (_: Exception) { null }
    }

    /** Grava a sessão devolvida pelo servidor. */
    fun saveSession(licenseKey: String?, j: JSONObject) {
        // getString throws if access_token is missing, so nothing below is written in that case.
        token = j.getString("access_token")
        // optString returns an empty string when expires_at is absent, and parseIso maps that to
        // null. The expiry then becomes now plus 86,400,000 ms, which is one day.
        tokenExpiresAtMs = parseIso(j.optString("expires_at")) ?: (System.currentTimeMillis() + 86_400_000L)
        // A null argument keeps the license key already stored.
        if (licenseKey != null) this.licenseKey = licenseKey
        if (j.has("offline_grace_hours")) offlineGraceHours = j.optInt("offline_grace_hours", 48)
        applyAccount(j)
        // Stamped last, after the account fields have been applied.
        lastOnlineMs = System.currentTimeMillis()
    }

    /** Atualiza plano/saldo/status da conta. */
    fun applyAccount(j: JSONObject) {
        if (j.has("plan")) plan = j.optString("plan")
        if (j.has("status")) status = j.optString("status")
        // optInt without a fallback stores 0 when the value is not numeric.
        if (j.has("scans_remaining")) scansRemaining = j.optInt("scans_remaining")
        if (j.has("company_name")) companyName = j.optString("company_name")
        // isNull is checked first, so an explicit JSON null clears the stored expiry instead of
        // going through optString.
        if (j.has("license_expires_at")) {
            licenseExpiresAt = if (j.isNull("license_expires_at")) null else j.optString("license_expires_at")
        }
    }

    fun clearSession() {
        // All removals go through one apply(). The license key, grace hours, last online time,
        // server URL, presets and calibration are kept.
        sp.edit().remove("token").remove("token_exp").remove("plan").remove("status")
            .remove("scans_remaining").remove("company").remove("license_expires_at").apply()
    }
}
