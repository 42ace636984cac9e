/*
 * Checks AudioScanner recording against a pipe set with Pipe.set, and checks the text of a PDF
 * built by ReportPdf. Both run on the Robolectric application context and need no server.
 */
package com.alvobex.app

import com.alvobex.stubs.Pipe
import com.alvobex.stubs.ServerStandIn
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val protocol = Protocol(150, 150 + 300 + 754, 200.0, 1600.0, 0.12)

    @Test
    fun recordingHoldsTheChirpAfterThePreroll() {
        Pipe.set(Pipe(6.5, openEnd = true))
        val rec = AudioScanner(ctx).record(ServerStandIn.chirp(110, 300), protocol)
        // The recording spans the whole protocol window at 48 samples per millisecond.
        assertEquals(protocol.totalRecordMs * 48, rec.samples.size)
        // The first 150 ms, less a 100-sample margin, come before the chirp and must stay near
        // silence.
        val before = (0 until 150 * 48 - 100).maxOf { abs(rec.samples[it].toInt()) }
        assertTrue("noise before the chirp: $before", before < 200)
        // A normal level gives a strong peak with no clipping and no retry.
        assertTrue(rec.peak > 10_000 && rec.clippedRuns == 0 && !rec.tooLoud)

        // A level of 1.6 makes the same pipe echo loud enough to be flagged tooLoud.
        Pipe.set(Pipe(6.5, openEnd = true, level = 1.6))
        assertTrue(AudioScanner(ctx).record(ServerStandIn.chirp(110, 300), protocol).tooLoud)
    }

    /**
     * Meta plus a server response with one fitting at 2.25 m and one main reflection at 6.5 m.
     */
    private fun record() = ScanRecord(
        JSONObject().put("ts", 1_700_000_000_000L).put("diameter_mm", 110).put("temp_c", 20.0).put("material", "PVC"),
        JSONObject().put("scan_id", "abc").put("distance_m", 6.5).put("anomaly_type", "OPEN_END_OR_JOINT_SEPARATION")
            .put("confidence", 90).put("distance_axis_m", JSONArray(listOf(0.0, 5.0, 10.0)))
            .put("echo_amplitude", JSONArray(listOf(1.0, 0.2, 0.1)))
            .put("fittings", JSONArray().put(JSONObject().put("distance_m", 2.25)))
            .put("reflections", JSONArray().put(JSONObject().put("distance_m", 6.5).put("level_db_rel_t0", -6)
                .put("snr_db", 40).put("polarity", "INVERTED").put("role", "MAIN"))))

    @Test
    fun reportHoldsResultHeaderAndCompany() {
        // The report header lines are printed; trailing blank lines do not matter.
        val f = ReportPdf.build(ctx, record(), "Vodovod d.o.o.", "Firma Jedan\nUlica 2\n\n", null)
        assertEquals(java.io.File(ctx.cacheDir, "reports"), f.parentFile)
        val text = f.readText()
        for (s in listOf("6.50 m", "Otvoren kraj / Odvojen spoj", "Firma Jedan", "Ulica 2", "2.25 m", "glavna jeka", "ID skena: abc"))
            assertTrue("$s in $text", s in text)
        // With a non-blank header the company name is not printed.
        assertFalse("Vodovod" in text)
        // A header of only whitespace falls back to the company name.
        assertTrue("Vodovod d.o.o." in ReportPdf.build(ctx, record(), "Vodovod d.o.o.", "  \n ", null).readText())
    }
}
