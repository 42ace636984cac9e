/*
 * Turns machine codes from app data and server replies into Croatian display text and palette
 * colours. Calibration types, materials, anomalies, echo roles, plan badges and API errors each
 * map through a fixed table or when-expression, and most unknown codes pass through unchanged.
 * apiError also reads the error body's quality issues to build a multi-part message, and falls
 * back to the server message or HTTP status for unlisted codes. The number formatters pin
 * Locale.US, while dateTime shares one SimpleDateFormat built on first use of Texts.
 */
package com.alvobex.app

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** All human-facing text and the anomaly palette. */
object Texts {

    /**
     * Preset diameter choices, kept as plain integers.
     */
    val QUICK_DIAMETERS = listOf(32, 40, 50, 75, 110, 160)

    /**
     * Code-to-label pairs; calibration() returns the label of the first pair whose code matches.
     */
    val CALIBRATION_TYPES = listOf(
        "STRAIGHT_OPEN" to "Ravno, otvoreno",
        "STRAIGHT_CAPPED" to "Ravno, čep",
        "ELBOW" to "Koljeno",
        "TWO_ELBOWS" to "2 koljena",
        "BRANCH" to "Račva",
        "BLOCKAGE" to "Prepreka",
        "SIPHON" to "Sifon",
        "OTHER" to "Ostalo",
    )

    val MATERIALS = listOf(
        "PVC" to "PVC",
        "PP" to "PP",
        "PE" to "PE",
        "CAST_IRON" to "Lijevano željezo",
        "STEEL" to "Čelik",
        "COPPER" to "Bakar",
        "SHEET_METAL" to "Lim (ventilacija)",
    )

    /**
     * A known code gives its label, an unknown code comes back as is, and null gives the dash,
     * e.g. "ELBOW" → "Koljeno", "XYZ" → "XYZ".
     */
    fun calibration(code: String?) = CALIBRATION_TYPES.firstOrNull { it.first == code }?.second ?: (code ?: "—")
    /**
     * Takes a non-null code, so there is no dash fallback; an unlisted code is returned unchanged.
     */
    fun material(code: String) = MATERIALS.firstOrNull { it.first == code }?.second ?: code

    fun anomaly(code: String?): String = when (code) {
        "CLEAR" -> "Cijev čista (nema prepreke)"
        "OPEN_END_OR_JOINT_SEPARATION" -> "Otvoren kraj / Odvojen spoj"
        "PARTIAL_OR_SOFT_OBSTRUCTION" -> "Mekani talog / Djelomična prepreka"
        "HARD_BLOCKAGE" -> "Tvrdo začepljenje"
        "PIPE_END_OR_BLOCKAGE" -> "Kraj cijevi / prepreka"
        // A missing anomaly shows as a dash, so callers need no null check before display.
        null -> "—"
        else -> code
    }

    /** Anomaly code → palette color. */
    fun anomalyColor(code: String?): Int = when (code) {
        "CLEAR" -> Palette.OK
        "PARTIAL_OR_SOFT_OBSTRUCTION" -> Palette.WARN
        "HARD_BLOCKAGE" -> Palette.DANGER
        "OPEN_END_OR_JOINT_SEPARATION" -> Palette.VIOLET
        "PIPE_END_OR_BLOCKAGE" -> Palette.ACCENT
        else -> Palette.TEXT
    }

    /**
     * Builds a "plan | status" badge for every plan except DEMO, e.g. ("PRO_MONTHLY", "ACTIVE") →
     * "PRO | Aktivna" and ("PRO_MONTHLY", null) → "PRO | —".
     */
    fun planBadge(plan: String?, status: String?): String {
        // DEMO that is ACTIVE (or has no status) shows as plain "DEMO Mode".
        if (plan == "DEMO") {
            // DEMO with status null or ACTIVE gives "DEMO Mode" alone; with "EXPIRED" it gives
            // "DEMO | Istekla".
            val base = if (status == null || status == "ACTIVE") "DEMO Mode" else "DEMO"
            return if (status != null && status != "ACTIVE") "$base | ${statusWord(status)}" else base
        }
        val p = when (plan) {
            "PAY_PER_SCAN" -> "PAY-PER-SCAN"
            "PRO_MONTHLY" -> "PRO"
            "ENTERPRISE" -> "ENTERPRISE"
            null -> "—"
            else -> plan
        }
        return "$p | ${statusWord(status)}"
    }

    /**
     * Unknown statuses are shown raw, and null becomes the dash used by the other lookups.
     */
    fun statusWord(status: String?) = when (status) {
        "ACTIVE" -> "Aktivna"; "EXPIRED" -> "Istekla"; "SUSPENDED" -> "Suspendirana"; null -> "—"; else -> status
    }

    /**
     * Uses the default locale captured once when Texts is first initialised, not the locale at
     * call time.
     */
    fun dateTime(ms: Long): String =
        dateFmt.format(Date(ms))

    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale, e.g. f1(12.345) →
     * "12.3".
     */
    fun f2(v: Double) = String.format(Locale.US, "%.2f", v)
    fun f1(v: Double) = String.format(Locale.US, "%.1f", v)
    fun f0(v: Double) = String.format(Locale.US, "%.0f", v)

    /** Echo role code → a short caption. */
    fun role(code: String): String = when (code) {
        "MAIN" -> "glavna jeka"
        "FITTING" -> "spoj / račva / koljeno"
        "BEYOND" -> "iza glavne jeke"
        "SUSPECT" -> "⚠ spoj ili djelomična prepreka?"
        else -> ""
    }

    /**
     * Declared below dateTime, but object initialisation runs before any member is called, so the
     * formatter is ready on first use.
     */
    private val dateFmt = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())

    /** Maps the server's machine error code to a user-facing message. */
    fun apiError(e: ApiException): String = when (e.code) {
        "AUDIO_QUALITY_REJECTED" -> {
            // A missing "quality" object or "issues" array leaves both lists empty, which yields
            // the generic heading with no bullets.
            val quality = e.body.optJSONObject("quality")
            val issues = quality?.optJSONArray("issues")
            val codes = mutableListOf<String>()
            val msgs = mutableListOf<String>()
            if (issues != null) for (i in 0 until issues.length()) {
                // Entries that are not JSON objects are skipped rather than failing the whole
                // message.
                val it = issues.optJSONObject(i) ?: continue
                // Only issues marked REJECTED contribute; warnings of lower severity are left out
                // of the message.
                if (it.optString("severity") == "REJECTED") {
                    codes += it.optString("code")
                    msgs += it.optString("message")
                }
            }
            // A CLIPPING or TOO_QUIET issue selects the heading about level, and any other
            // rejection gets the general quality heading.
            val head = when {
                "CLIPPING" in codes || "TOO_QUIET" in codes ->
                    "Snimka je preglasna (clipping) ili prigušena — provjerite nasjedanje adaptera i pokušajte ponovo."
                else ->
                    "Snimka nije prošla provjeru kvalitete — provjerite nasjedanje adaptera i pokušajte ponovo."
            }
            buildString {
                append(head)
                // Each non-blank server message becomes its own bullet paragraph under the
                // heading.
                msgs.filter { it.isNotBlank() }.forEach { append("\n\n• ").append(it) }
                // Always ends by stating the scan was not charged, since this error path never
                // consumes a scan.
                append("\n\nSken nije naplaćen.")
            }
        }
        "BAD_CALIBRATION" -> e.message ?: "Neispravni kalibracijski podaci."
        "FILE_TOO_LARGE" -> "Snimka je prevelika za slanje."
        "LICENSE_NOT_FOUND" -> "Licencni ključ ne postoji na ovom serveru. Provjerite unos i adresu servera."
        "DEVICE_LIMIT_REACHED" -> "Licenca je već vezana uz drugi telefon. Za prijenos na ovaj uređaj kontaktirajte podršku (reset uređaja)."
        "NO_SCANS_LEFT" -> "Nemate preostalih skenova. Dokupite paket na vendor.example."
        "LICENSE_EXPIRED" -> "Pretplata je istekla. Produžite paket na vendor.example."
        "LICENSE_SUSPENDED" -> "Licenca je suspendirana. Kontaktirajte podršku."
        "DEVICE_BLOCKED" -> "Ovaj telefon je blokiran za ovu licencu. Kontaktirajte podršku."
        "DEVICE_REVOKED", "TOKEN_EXPIRED", "TOKEN_INVALID", "TOKEN_MISSING" ->
            "Prijava je istekla. Ponovno aktivirajte licencu."
        "RATE_LIMITED" -> "Previše pokušaja. Pričekajte minutu pa pokušajte ponovo."
        else -> e.message?.takeIf { it.isNotBlank() } ?: "Greška servera (HTTP ${e.httpStatus})."
    }
}
