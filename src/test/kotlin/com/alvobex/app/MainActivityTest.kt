/*
 * Drives MainActivity end to end with Robolectric: a ServerStandIn answers the requests, Pipe sets
 * the simulated echo, and the click, type, waitFor and screen helpers work on visible texts. Each
 * test prepares Prefs or Store on the shared application context, then builds the activity, whose
 * onCreate refreshes and drains the queue. It then waits for an expected text and checks the
 * stored state. The session helper is the only way a token becomes valid, so tests without it
 * exercise the licence gate or refusals.
 */
package com.alvobex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import com.alvobex.stubs.Pipe
import com.alvobex.stubs.ServerStandIn
import com.alvobex.stubs.click
import com.alvobex.stubs.screen
import com.alvobex.stubs.type
import com.alvobex.stubs.waitFor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * A var because one test starts a new server after stopping this one.
     */
    private var server = ServerStandIn().start()
    private val prefs = Prefs(ctx).apply { serverUrl = server.url }
    private val store = Store(ctx)

    /**
     * Granted up front so scan() gets past the permission check.
     */
    init { shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO) }

    @After fun stop() = server.stop()

    /**
     * setup() runs onCreate, which also starts refresh() and the queue drain.
     */
    private fun start(): Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Only this test code hands the stand-in a token, and writes the matching session. */
    private fun session(plan: String) {
        // The server accepts the token "tok" for the given plan.
        server.tokens["tok"] = plan
        // A far-future expiry lets the local licence gate pass.
        prefs.saveSession(null, JSONObject().put("access_token", "tok").put("expires_at", "2099-01-01T00:00:00Z")
            .put("plan", plan).put("status", "ACTIVE"))
    }

    /**
     * Starts the screen, presses scan and waits for the expected text.
     */
    private fun scan(expect: String): Activity = start().apply { click("SKENIRAJ"); waitFor(expect) }

    @Test
    fun startShowsTheAccount() {
        prefs.applyAccount(JSONObject().put("plan", "PRO_MONTHLY").put("status", "ACTIVE").put("company_name", "Vodovod")
            .put("scans_remaining", 7).put("license_expires_at", "2030-05-01T10:00:00Z"))
        val app = start()
        // The queue count is written by a background task, so waiting for it also means the
        // account labels are in place.
        app.waitFor("Na čekanju za slanje: 0")
        val shown = app.screen()
        for (s in listOf("PRO | Aktivna", "Firma: Vodovod", "Preostalo skenova: 7")) assertTrue(s, s in shown)
        assertTrue(shown.any { it.startsWith("Licenca vrijedi do: ") && "2030" in it })
    }

    @Test
    fun refusedActivationStoresNoToken() {
        start().apply { type("Licencni ključ", "AAAA-1111"); click("Aktiviraj"); waitFor("Licencni ključ ne postoji na ovom serveru") }
        assertNull(prefs.token)
    }

    @Test
    fun scanWithoutSessionStopsAtTheLicence() {
        Pipe.set(Pipe(6.5, openEnd = true))
        // Without a session the licence gate stops the scan before recording, so nothing reaches
        // history or the queue.
        scan("Prijava je istekla. Ponovno aktivirajte licencu.")
        assertTrue(store.history(5).isEmpty() && store.pending().isEmpty())
    }

    @Test
    fun scanOfAnOpenPipeShowsItsDistance() {
        session("PRO_MONTHLY")
        // Loud enough to clip at full gain: recorded once more at half.
        Pipe.set(Pipe(6.5, openEnd = true, level = 1.4))
        val app = start()
        // The chip label "Čelik" is stored as the material key "STEEL", as checked below.
        app.click("Ø75"); app.click("Čelik"); app.click("SKENIRAJ")
        app.waitFor("Pouzdanost")
        val d = app.screen().first { Regex("\\d+\\.\\d\\d m") matches it }.removeSuffix(" m").toDouble()
        assertTrue("distance $d", abs(d - 6.5) < 0.1)
        assertTrue("Otvoren kraj / Odvojen spoj" in app.screen())
        val saved = store.history(5).single()
        assertEquals(75 to "STEEL", saved.diameterMm to saved.material)
        // Gain 0.5 shows that the too-loud first recording was replaced.
        assertEquals(0.5, saved.meta.getDouble("gain"), 0.0)
        assertEquals("PRO_MONTHLY", prefs.plan)
    }

    @Test
    fun sessionRefusedByTheServerIsClearedNotQueued() {
        session("PRO_MONTHLY")
        // The server now refuses the token; errorText clears the session, and an ApiException is
        // never queued.
        server.tokens.clear()
        Pipe.set(Pipe(6.5, openEnd = true))
        scan("Prijava je istekla. Ponovno aktivirajte licencu.")
        assertNull(prefs.token)
        assertTrue(store.pending().isEmpty())
    }

    @Test
    fun silenceIsRejectedAsTooQuiet() {
        session("PRO_MONTHLY")
        // No Pipe is set, so the recording is treated as silence and the server refuses it as too
        // quiet.
        scan("Snimka je preglasna (clipping) ili prigušena")
    }

    @Test
    fun calibrationWithoutDistanceIsRefused() {
        session("PRO_MONTHLY")
        Pipe.set(Pipe(6.5, openEnd = true))
        // Calibration on with an empty distance sends null, and the server refuses it; nothing
        // goes into history.
        start().apply { click("Kalibracijski način: isključen"); click("SKENIRAJ"); waitFor("referentnu udaljenost") }
        assertTrue(store.history(5).isEmpty())
    }

    @Test
    fun scanWhileServerIsDownWaitsThenIsSent() {
        session("PRO_MONTHLY")
        Pipe.set(Pipe(6.5, openEnd = true))
        // The chirp is fetched while the server is up, so the offline scan can still record.
        ChirpCache(ctx).ensure(Api(prefs), 110, ChirpCache.CHIRP_MS)
        server.stop()
        // Last reply at 0 puts the grace period far behind, so the scan is refused and not queued.
        prefs.lastOnlineMs = 0
        val app = scan("razdoblje rada bez veze je isteklo")
        assertTrue(store.pending().isEmpty())
        // Inside the grace period the same offline scan is queued instead.
        prefs.lastOnlineMs = System.currentTimeMillis()
        app.click("SKENIRAJ")
        app.waitFor("Sken je spremljen")
        app.waitFor("Na čekanju za slanje: 1")
        assertEquals(1, store.pending().size)

        // A new server on a new port with the same token; Prefs is pointed at it.
        server = ServerStandIn().start().apply { tokens["tok"] = "PRO_MONTHLY" }
        prefs.serverUrl = server.url
        // A new activity drains the queue in onCreate.
        start().waitFor("Poslano skenova s čekanja: 1")
        assertTrue(store.pending().isEmpty())
        assertEquals(1, store.history(5).size)
    }

    @Test
    fun demoPlanShowsTheMaskedGraph() {
        session("DEMO")
        Pipe.set(Pipe(6.5, openEnd = true))
        val app = scan("DEMO — udaljenost skrivena")
        // Reads the private result card and its single graph view by reflection.
        val graph = ReflectionHelpers.getField<android.widget.LinearLayout>(app, "result").let { r ->
            (0 until r.childCount).map { r.getChildAt(it) }.filterIsInstance<EchoGraphView>().single()
        }
        assertTrue(ReflectionHelpers.getField<Boolean>(graph, "masked"))
        assertTrue(app.screen().none { "Refleksije" in it || " dB · SNR " in it })
    }

    private fun openHistoryRow(): Activity {
        store.saveHistory(ScanRecord(JSONObject().put("ts", 1_700_000_000_000L).put("diameter_mm", 90),
            JSONObject().put("scan_id", "h1").put("distance_m", 4.2).put("anomaly_type", "HARD_BLOCKAGE").put("confidence", 77)))
        // A saved history row is clicked and its result is shown without any server call.
        return start().apply { click(waitFor("Ø90 · 4.20 m")); waitFor("Pouzdanost: 77 %") }
    }

    @Test
    fun historyRowShowsItsResult() {
        val shown = openHistoryRow().screen()
        assertTrue("4.20 m" in shown && "Tvrdo začepljenje" in shown)
    }

    @Test
    fun pdfIsSharedThroughTheFileProvider() {
        val app = openHistoryRow()
        app.click("PDF izvještaj")
        var chooser: Intent? = null
        // The PDF is built in the background, so this polls up to 500 times, idling the main
        // looper and sleeping 20 ms, until the chooser has started.
        repeat(500) { if (chooser == null) { shadowOf(Looper.getMainLooper()).idle(); chooser = shadowOf(app).nextStartedActivity; Thread.sleep(20) } }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("application/pdf" to "content", send.type to uri.scheme)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The report is read back through the content resolver, which shows the URI resolves to
        // the shared file.
        assertTrue("4.20 m" in ctx.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) })
    }

    @Test
    fun logoIsImportedAndRemoved() {
        val png = File(ctx.cacheDir, "logo.png")
        png.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val app = start()
        app.waitFor("Logo: nije postavljen")
        app.click("Uvezi logo")
        val request = shadowOf(app).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // Delivers a picked file URI as if the picker had returned it.
        shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        app.waitFor("Logo je uvezen.")
        app.waitFor("Logo: postavljen")
        assertTrue(Branding.hasLogo(ctx))
        app.click("Ukloni logo")
        app.waitFor("Logo: nije postavljen")
        assertTrue(!Branding.hasLogo(ctx))
    }

    @Test
    fun developerModeServerChangeClearsTheChirpCache() {
        // A placeholder file in the chirp cache directory.
        File(ctx.filesDir, "chirps").apply { mkdirs() }.resolve("chirp_110_300.wav").writeBytes(ByteArray(4))
        // The developer toggle shows the address field; the typed address ends in "/".
        start().apply { click("Razvojni način: isključen"); type("Adresa servera", "http://127.0.0.1:9/") }
        // The trailing slash is trimmed before the address is saved.
        assertEquals("http://127.0.0.1:9", prefs.serverUrl)
        // A changed server empties the chirp cache.
        assertTrue(File(ctx.filesDir, "chirps").list()!!.isEmpty())
    }
}
