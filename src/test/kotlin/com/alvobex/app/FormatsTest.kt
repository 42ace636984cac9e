/*
 * Checks three pure conversions: a WAV round trip through Wav, the fallback of
 * ScanRecord.reflectionDetected when the flag is absent, and GraphRenderer.indexAt snapping a
 * touch x to the nearest data point.
 */
package com.alvobex.app

import android.graphics.RectF
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormatsTest {
    @Test
    fun wavWrittenAndReadBack() {
        // Zero, ±1 and both 16-bit extremes must survive the little-endian round trip.
        val samples = shortArrayOf(0, 1, -1, Short.MAX_VALUE, Short.MIN_VALUE, 1234)
        val pcm = Wav.read(Wav.write(samples, 48000))
        assertEquals(48000, pcm.sampleRate)
        assertArrayEquals(samples, pcm.samples)
        // Bytes without a RIFF/WAVE header are refused with IllegalArgumentException.
        assertTrue(runCatching { Wav.read("not a wav file".toByteArray()) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun reflectionDetectedWithoutTheFlagFollowsTheAnomaly() {
        // Only the response matters here; meta is empty.
        fun rec(r: JSONObject) = ScanRecord(JSONObject(), r).reflectionDetected
        assertTrue(rec(JSONObject().put("anomaly_type", "HARD_BLOCKAGE")))
        assertFalse(rec(JSONObject().put("anomaly_type", "CLEAR")))
        assertFalse(rec(JSONObject()))
        // An explicit false flag wins over the anomaly type.
        assertFalse(rec(JSONObject().put("anomaly_type", "HARD_BLOCKAGE").put("reflection_detected", false)))
    }

    @Test
    fun indexAtSnapsToTheNearestPoint() {
        val s = GraphStyle(0, 0, 0, 0, 0, 0, 0, 0, textPx = 10f, strokePx = 1f)
        val r = RectF(0f, 0f, 116f, 100f)   // plot spans x 8..108
        val xs = doubleArrayOf(0.0, 1.0, 2.0, 3.0, 4.0)
        assertEquals(0, GraphRenderer.indexAt(r, s, false, xs, 0f))
        assertEquals(4, GraphRenderer.indexAt(r, s, false, xs, 116f))
        // x = 78 is 70 % of the plot width; 0.7 × 4 = 2.8 snaps to index 3.
        assertEquals(3, GraphRenderer.indexAt(r, s, false, xs, 8f + 100f * 0.7f))
        // Halfway between 1 and 2: the lower index wins.
        assertEquals(1, GraphRenderer.indexAt(r, s, false, xs, 8f + 100f * 0.375f))
    }
}
