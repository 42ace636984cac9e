/*
 * These tests check how Texts turns an ApiException, or a plan and status, into user-facing
 * Croatian text. The cases cover a quality rejection built from the server's issue list, fallbacks
 * for codes Texts does not map, and the plan badge.
 */
package com.alvobex.app

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextsTest {
    /**
     * This builds a 422 AUDIO_QUALITY_REJECTED error with each issue given as code, severity and
     * message. Its own message is empty, so any detail in the text must come from the issues.
     */
    private fun rejected(vararg issues: Triple<String, String, String>): ApiException {
        val arr = JSONArray()
        issues.forEach { (code, sev, msg) -> arr.put(JSONObject().put("code", code).put("severity", sev).put("message", msg)) }
        val body = JSONObject().put("code", "AUDIO_QUALITY_REJECTED").put("quality", JSONObject().put("issues", arr))
        return ApiException(422, "AUDIO_QUALITY_REJECTED", "", body)
    }

    @Test
    fun qualityRejectionNamesOnlyRejectedIssuesUnderTheirHeading() {
        // A REJECTED TOO_QUIET picks the level heading. Only REJECTED issues are bulleted, and the
        // text must end with the note that the scan was not charged.
        val level = Texts.apiError(rejected(Triple("TOO_QUIET", "REJECTED", "Pretiho."), Triple("CLIPPING", "WARNING", "Blizu ruba.")))
        assertTrue(level.startsWith("Snimka je preglasna (clipping) ili prigušena"))
        assertTrue(level.contains("• Pretiho.") && !level.contains("Blizu ruba."))
        assertTrue(level.endsWith("Sken nije naplaćen."))
        // CLIPPING only as a warning does not pick the level heading.
        val generic = Texts.apiError(rejected(Triple("CLIPPING", "WARNING", "Blizu ruba."), Triple("NOISE", "REJECTED", "Šum.")))
        assertTrue(generic.startsWith("Snimka nije prošla provjeru kvalitete"))
        assertTrue(generic.contains("• Šum.") && !generic.contains("Blizu ruba."))
    }

    @Test
    fun unknownCodeFallsBackToMessageThenStatus() {
        // For code "X", the message is used as it stands.
        assertEquals("Nešto", Texts.apiError(ApiException(500, "X", "Nešto", JSONObject())))
        // A message of only a space counts as missing, so the text falls back to the HTTP status,
        // here 502.
        assertEquals("Greška servera (HTTP 502).", Texts.apiError(ApiException(502, "", " ", JSONObject())))
        // TOKEN_MISSING maps to fixed text even though the message is empty.
        assertEquals("Prijava je istekla. Ponovno aktivirajte licencu.", Texts.apiError(ApiException(401, "TOKEN_MISSING", "", JSONObject())))
    }

    @Test
    fun planBadge() {
        // DEMO with no status gives "DEMO Mode". Otherwise the badge is the short plan name and
        // the status word joined by " | ": PRO_MONTHLY becomes PRO, PAY_PER_SCAN becomes
        // PAY-PER-SCAN, and null becomes a dash.
        assertEquals("DEMO Mode", Texts.planBadge("DEMO", null))
        assertEquals("DEMO | Istekla", Texts.planBadge("DEMO", "EXPIRED"))
        assertEquals("PRO | Aktivna", Texts.planBadge("PRO_MONTHLY", "ACTIVE"))
        assertEquals("— | —", Texts.planBadge(null, null))
        assertEquals("PAY-PER-SCAN | Suspendirana", Texts.planBadge("PAY_PER_SCAN", "SUSPENDED"))
    }
}
