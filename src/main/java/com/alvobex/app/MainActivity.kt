/*
 * Builds the app's only screen in code, as a column of section cards, and drives licence
 * activation, scanning, the offline queue, results, history and PDF sharing. Settings and the
 * session live in Prefs, which the input watchers write on every edit and Api reads on every
 * request. Each slow step goes through work(), which runs it on one background thread and returns
 * to the main thread for views. A scan passes the licence gate, the microphone permission and the
 * external output check, then records against a cached chirp. It then uploads, or queues the WAV
 * when the server cannot be reached within the offline grace period. The queue is sent at start
 * and after each successful upload, and refresh() redraws the account labels, queue count, history
 * and logo state afterwards.
 */
package com.alvobex.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.FileProvider
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** Jedini zaslon: licenca, postavke mjerenja, sken, rezultat, povijest, izvještaj i razvojne postavke. */
class MainActivity : Activity() {
    private lateinit var prefs: Prefs
    private lateinit var store: Store
    private lateinit var cache: ChirpCache
    private lateinit var api: Api
    /**
     * A single thread runs every work task in submission order, so a scan, a queue drain and a
     * refresh never touch Store or the network at the same time.
     */
    private val bg = Executors.newSingleThreadExecutor()

    /**
     * Column that each section card is appended to; section() reads its child count to drop the
     * top margin of the first card.
     */
    private lateinit var root: LinearLayout
    private lateinit var badge: TextView
    private lateinit var company: TextView
    private lateinit var scansLeft: TextView
    private lateinit var expiry: TextView
    private lateinit var waiting: TextView
    private lateinit var licenceMsg: TextView
    private lateinit var scanButton: TextView
    private lateinit var scanMsg: TextView
    /**
     * Child 0 is the card title, so show() clears only from index 1 and keeps it.
     */
    private lateinit var result: LinearLayout
    /**
     * Child 0 is the title; refresh() rebuilds every row after it.
     */
    private lateinit var history: LinearLayout
    private lateinit var logoState: TextView
    private lateinit var brandMsg: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Api holds the same Prefs object and reads the server address and token from it at each
        // call, so edits on this screen apply to the next request.
        prefs = Prefs(this); store = Store(this); cache = ChirpCache(this); api = Api(prefs)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(14), dp(14), dp(24))
        }
        setContentView(ScrollView(this).apply { setBackgroundColor(Palette.BG); addView(root) })

        section("Račun").apply {
            badge = label("", 20f, Palette.ACCENT, bold = true).also { addView(it) }
            company = label("", 14f, Palette.MUTED).also { addView(it) }
            scansLeft = label("", 14f, Palette.MUTED).also { addView(it) }
            expiry = label("", 14f, Palette.MUTED).also { addView(it) }
            waiting = label("", 14f, Palette.MUTED).also { addView(it) }
        }

        section("Licenca").apply {
            val key = input("Licencni ključ", prefs.licenseKey ?: "")
            addView(key, lpTop(8))
            addView(actionButton("Aktiviraj", BtnStyle.PRIMARY) { activate(key.text.toString().trim()) }, lpTop(10))
            licenceMsg = message().also { addView(it, lpTop(8)) }
        }

        section("Mjerenje").apply {
            addView(label("Promjer cijevi (mm)", 14f, Palette.MUTED), lpTop(4))
            val diameter = input("Promjer (mm)", prefs.diameterMm.toString(), InputType.TYPE_CLASS_NUMBER)
            val quick = Texts.QUICK_DIAMETERS.map { "$it" to "Ø$it" }
            // A chip tap only writes its value into the field; the field's watcher then stores it,
            // so every diameter change reaches Prefs through that watcher.
            val chips = ChipRow(this@MainActivity, quick, prefs.diameterMm.toString(), scroll = true) { diameter.setText(it) }
            // Only a positive integer is saved, so an empty field or 0 leaves the previous
            // diameter in Prefs.
            diameter.addTextChangedListener(simpleWatcher { v ->
                v.toIntOrNull()?.takeIf { it > 0 }?.let { prefs.diameterMm = it }
                // A chip is highlighted only when the text equals one of the quick values, e.g.
                // typing 75 selects Ø75 if 75 is in the list, while 76 clears the highlight;
                // notify = false because the text is already the source.
                chips.select(v.takeIf { k -> quick.any { it.first == k } }, notify = false)
            })
            addView(chips, lpTop(8)); addView(diameter, lpTop(8))
            addView(label("Materijal", 14f, Palette.MUTED), lpTop(12))
            addView(ChipRow(this@MainActivity, Texts.MATERIALS, prefs.material, scroll = true) { prefs.material = it }, lpTop(8))
            addView(label("Temperatura zraka (°C)", 14f, Palette.MUTED), lpTop(12))
            addView(input("Temperatura (°C)", Texts.f1(prefs.tempC.toDouble()),
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED).apply {
                // A comma counts as the decimal point, so "21,5" is stored as 21.5; text that does
                // not parse keeps the old temperature.
                addTextChangedListener(simpleWatcher { v -> v.replace(',', '.').toFloatOrNull()?.let { prefs.tempC = it } })
            }, lpTop(8))
        }

        section("Kalibracija").apply {
            val body = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL }
            body.addView(ChipRow(this@MainActivity, Texts.CALIBRATION_TYPES, prefs.calibrationType, scroll = true) { prefs.calibrationType = it }, lpTop(8))
            body.addView(input("Referentna udaljenost (m)", prefs.calibrationDistance,
                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL).apply {
                // The distance is kept as raw text; it is parsed only when a scan is built.
                addTextChangedListener(simpleWatcher { prefs.calibrationDistance = it })
            }, lpTop(8))
            body.addView(input("Napomena", prefs.calibrationNote).apply {
                addTextChangedListener(simpleWatcher { prefs.calibrationNote = it })
            }, lpTop(8))
            // The toggle hides the body while off; the body is added after it so it sits below the
            // button.
            addView(toggle("Kalibracijski način", prefs.calibrationMode, body) { prefs.calibrationMode = it }, lpTop(8))
            addView(body)
        }

        section("Sken").apply {
            scanButton = actionButton("SKENIRAJ", BtnStyle.HERO) { scan() }
            addView(scanButton, lpTop(8))
            scanMsg = message().also { addView(it, lpTop(10)) }
        }

        result = section("Rezultat").apply { visibility = View.GONE }
        history = section("Povijest")

        section("Izvještaj").apply {
            addView(label("Zaglavlje izvještaja", 14f, Palette.MUTED), lpTop(4))
            addView(input("Naziv firme, adresa, kontakt…", prefs.reportHeader).apply {
                isSingleLine = false; minLines = 3
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                addTextChangedListener(simpleWatcher { prefs.reportHeader = it })
            }, lpTop(8))
            logoState = label("", 14f, Palette.MUTED).also { addView(it, lpTop(10)) }
            addView(row(arrayOf(
                actionButton("Uvezi logo") {
                    // The picked image comes back through onActivityResult under REQ_LOGO.
                    this@MainActivity.startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQ_LOGO)
                },
                actionButton("Ukloni logo", BtnStyle.DANGER) {
                    // Removing the logo touches files, so it runs in the background; refresh()
                    // then updates the logo line.
                    work({ Branding.removeLogo(this@MainActivity) }, { refresh() }, { say(brandMsg, errorText(it), Palette.DANGER) })
                },
            )), lpTop(8))
            brandMsg = message().also { addView(it, lpTop(8)) }
        }

        section("Razvoj").apply {
            val body = LinearLayout(this@MainActivity).apply { orientation = LinearLayout.VERTICAL }
            val servers = listOf(Prefs.SERVER_PROD to "Produkcija", Prefs.SERVER_LAN to "LAN", Prefs.SERVER_TAILSCALE to "Tailscale")
            val address = input("Adresa servera", prefs.serverUrl, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
            val chips = ChipRow(this@MainActivity, servers, prefs.serverUrl, scroll = true) { address.setText(it) }
            address.addTextChangedListener(simpleWatcher { v ->
                val url = v.trim().trimEnd('/')
                // Trailing slashes are trimmed so an address typed with or without a final "/"
                // counts as one server; empty text is ignored so clearing the field keeps the old
                // address, and only a real change empties the chirp cache.
                if (url.isNotEmpty() && url != prefs.serverUrl) {
                    prefs.serverUrl = url
                    // Chirps of another server may differ.
                    cache.clear()
                }
                // Same matching as for diameters: only an exact preset address highlights its
                // chip.
                chips.select(url.takeIf { u -> servers.any { it.first == u } }, notify = false)
            })
            body.addView(chips, lpTop(8)); body.addView(address, lpTop(8))
            addView(toggle("Razvojni način", prefs.devMode, body) { prefs.devMode = it }, lpTop(8))
            addView(body)
        }

        // Both calls queue background tasks, so the drain starts only after this refresh has read
        // the queue; the drain refreshes again when done.
        refresh()
        drainPending()
    }

    override fun onDestroy() {
        // Tasks already submitted still run, but work() can no longer submit new ones.
        bg.shutdown()
        super.onDestroy()
    }

    /**
     * Creates a titled card and appends it to root with a 12 dp gap, or none for the first card.
     */
    private fun section(title: String): LinearLayout = card().also {
        it.addView(label(title, 13f, Palette.MUTED, bold = true))
        root.addView(it, lpTop(if (root.childCount == 0) 0 else 12))
    }

    private fun message() = label("", 15f)

    private fun say(view: TextView, text: String, color: Int = Palette.TEXT) {
        view.text = text; view.setTextColor(color)
    }

    /**
     * The on/off state lives in this closure; button is lateinit because its own click handler
     * renames it.
     */
    private fun toggle(title: String, on: Boolean, body: View, set: (Boolean) -> Unit): TextView {
        var state = on
        fun text() = "$title: ${if (state) "uključen" else "isključen"}"
        body.visibility = if (state) View.VISIBLE else View.GONE
        lateinit var button: TextView
        button = actionButton(text()) {
            state = !state; set(state)
            button.text = text()
            body.visibility = if (state) View.VISIBLE else View.GONE
        }
        return button
    }

    /** Runs [task] off the main thread and hands its result or failure back on it. */
    private fun <T> work(task: () -> T, done: (T) -> Unit, failed: (Exception) -> Unit) {
        // Only Exception subclasses reach failed; done and failed both run on the main thread so
        // they may touch views.
        bg.execute {
            try {
                val r = task()
                runOnUiThread { done(r) }
            } catch (e: Exception) {
                runOnUiThread { failed(e) }
            }
        }
    }

    /**
     * Besides giving the text, a refusal coded DEVICE_REVOKED or any code starting with TOKEN_,
     * e.g. TOKEN_MISSING, clears the stored session, so failure paths that show this text also log
     * out.
     */
    private fun errorText(e: Exception): String = when (e) {
        is ApiException -> {
            if (e.code == "DEVICE_REVOKED" || e.code.startsWith("TOKEN_")) prefs.clearSession()
            Texts.apiError(e)
        }
        is NetworkException -> "Server nije dostupan. Provjerite internetsku vezu i adresu servera."
        is ScanError -> e.message ?: "Sken nije uspio."
        else -> "Greška: ${e.message}"
    }

    /**
     * Account labels come straight from Prefs; the queue size, the last 20 history entries and the
     * logo state are read in the background.
     */
    private fun refresh() {
        badge.text = Texts.planBadge(prefs.plan, prefs.status)
        company.text = "Firma: ${prefs.companyName ?: "—"}"
        scansLeft.text = "Preostalo skenova: ${prefs.scansRemaining}"
        expiry.text = "Licenca vrijedi do: ${Prefs.parseIso(prefs.licenseExpiresAt)?.let { Texts.dateTime(it) } ?: "—"}"
        work({ Triple(store.pending().size, store.history(20), Branding.hasLogo(this)) }, { (queued, items, logo) ->
            waiting.text = "Na čekanju za slanje: $queued"
            logoState.text = if (logo) "Logo: postavljen" else "Logo: nije postavljen"
            // Keeps the title and drops the old rows before adding the new list.
            while (history.childCount > 1) history.removeViewAt(1)
            if (items.isEmpty()) history.addView(label("Još nema skenova.", 14f, Palette.MUTED), lpTop(6))
            for (r in items) {
                val dist = r.distanceM?.let { "${Texts.f2(it)} m" } ?: "—"
                history.addView(label("${Texts.dateTime(r.ts)} · Ø${r.diameterMm} · $dist · ${Texts.anomaly(r.anomaly)}", 14f).apply {
                    setPadding(0, dp(8), 0, dp(8))
                    setOnClickListener { show(r) }
                })
            }
        }, { say(scanMsg, errorText(it), Palette.DANGER) })
    }

    private fun activate(key: String) {
        if (key.isEmpty()) return say(licenceMsg, "Upišite licencni ključ.", Palette.WARN)
        // The Android ID identifies the device; a null one is sent as an empty string.
        val device = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        say(licenceMsg, "Aktivacija…", Palette.MUTED)
        // The session is saved only when activation succeeds; on failure the screen is refreshed
        // too, because errorText may have cleared the session.
        work({ prefs.saveSession(key, api.activate(key, device)) },
            { say(licenceMsg, "Licenca je aktivirana.", Palette.OK); refresh() },
            { say(licenceMsg, errorText(it), Palette.DANGER); refresh() })
    }

    /** The licence gate: null when a scan may start, else what stops it. */
    private fun licenceProblem(): String? {
        val now = System.currentTimeMillis()
        // A missing or expired token is checked first, so with both problems the token message is
        // shown.
        val code = when {
            prefs.token == null || prefs.tokenExpiresAtMs <= now -> "TOKEN_EXPIRED"
            (Prefs.parseIso(prefs.licenseExpiresAt) ?: Long.MAX_VALUE) <= now -> "LICENSE_EXPIRED"
            else -> return null
        }
        // Status 0 marks a code made locally; going through Texts.apiError gives the same wording
        // as a server refusal, without the session clearing done by errorText.
        return Texts.apiError(ApiException(0, code, "", JSONObject()))
    }

    private fun scan() {
        // Checks run in order: licence, then microphone permission, then audio output.
        licenceProblem()?.let { return say(scanMsg, it, Palette.WARN) }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // When the permission is granted, onRequestPermissionsResult calls scan() again and
            // every check runs once more.
            return requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_AUDIO)
        }
        val scanner = AudioScanner(this)
        scanner.externalOutput()?.let {
            return say(scanMsg, "Odspojite vanjski audio uređaj ($it): chirp mora ići kroz ugrađeni zvučnik.", Palette.WARN)
        }
        val d = prefs.diameterMm
        // Meta is filled on the main thread before the task starts, so edits made during recording
        // do not change this scan.
        val meta = JSONObject().put("ts", System.currentTimeMillis()).put("diameter_mm", d)
            .put("temp_c", prefs.tempC.toDouble()).put("material", prefs.material)
        // Calibration data is sent only in calibration mode; "2,5" becomes 2.5, while empty or
        // unreadable text is sent as JSON null.
        if (prefs.calibrationMode) meta.put("calibration", JSONObject().put("type", prefs.calibrationType)
            .put("distance_m", prefs.calibrationDistance.replace(',', '.').toDoubleOrNull() ?: JSONObject.NULL)
            .put("note", prefs.calibrationNote))
        // Disabled for the whole scan; both the done and failed handlers enable it again.
        scanButton.setActive(false)
        say(scanMsg, "Snimanje…", Palette.MUTED)
        work({
            // Fetches the chirp for this diameter and duration only when it is not cached yet.
            cache.ensure(api, d, ChirpCache.CHIRP_MS)
            val (pcm, protocol) = cache.load(d, ChirpCache.CHIRP_MS)
            var rec = scanner.record(pcm.samples, protocol)
            // One retry at half gain; the second recording is kept even if it is still too loud.
            if (rec.tooLoud) rec = scanner.record(pcm.samples, protocol, 0.5f)
            // Recording diagnostics go into meta, so a queued scan carries them too.
            meta.put("source", rec.source).put("effects_disabled", JSONArray(rec.effectsDisabled))
                .put("peak", rec.peak).put("clipped_runs", rec.clippedRuns).put("gain", rec.gain.toDouble())
            val wav = Wav.write(rec.samples, rec.sampleRate)
            try {
                // Only a NetworkException is caught; a server refusal (ApiException) goes on to
                // the failed handler and nothing is queued.
                upload(meta, wav)
            } catch (e: NetworkException) {
                // With 24 grace hours, for example, more than 86,400,000 ms since the last server
                // reply refuses the scan instead of queuing it.
                if (System.currentTimeMillis() - prefs.lastOnlineMs > prefs.offlineGraceHours * 3_600_000L) {
                    throw ScanError("Server nije dostupan, a razdoblje rada bez veze je isteklo. Spojite se na internet i skenirajte ponovo.")
                }
                store.savePending(wav, meta)
                // Null tells the done handler that the scan was queued, not uploaded.
                null
            }
        }, { r ->
            scanButton.setActive(true)
            if (r == null) {
                say(scanMsg, "Server nije dostupan. Sken je spremljen i bit će poslan čim veza proradi.", Palette.WARN)
            } else {
                say(scanMsg, "")
                show(r)
                // The server has just answered, so any scans still waiting are sent now.
                drainPending()
            }
            refresh()
        }, { scanButton.setActive(true); say(scanMsg, errorText(it), Palette.DANGER); refresh() })
    }

    /**
     * Shared by scan() and drainPending(): history is saved and the account figures from the
     * response are applied only after the server accepts the scan.
     */
    private fun upload(meta: JSONObject, wav: ByteArray): ScanRecord {
        val response = api.scan(meta, wav)
        val r = ScanRecord(meta, response)
        store.saveHistory(r)
        prefs.applyAccount(response)
        return r
    }

    /** Sends the queue oldest first; content refusals are dropped, any other failure keeps the rest. */
    private fun drainPending() = work({
        // Collects the lines shown under the scan button once the loop ends.
        val notes = mutableListOf<String>()
        var sent = 0
        for (p in store.pending()) {
            try {
                upload(p.meta, p.wav.readBytes()); store.removePending(p); sent++
            } catch (e: ApiException) {
                // Any other refusal, e.g. TOKEN_EXPIRED, keeps this scan and all later ones queued
                // and stops; errorText may also clear the session here.
                if (e.code !in CONTENT_REFUSALS) { notes += errorText(e); break }
                // A content refusal removes only this scan and the loop goes on with the next one.
                store.removePending(p); notes += Texts.apiError(e)
            } catch (e: Exception) {
                // Network and other failures stop without a message and leave the scan queued.
                break
            }
        }
        // The sent count is put first, above any refusal texts.
        if (sent > 0) notes.add(0, "Poslano skenova s čekanja: $sent.")
        // An empty string, when nothing was sent or refused, leaves the scan message as it is.
        notes.joinToString("\n\n")
    }, { if (it.isNotEmpty()) say(scanMsg, it); refresh() }, { refresh() })

    /**
     * Used both for a fresh scan and for a history row, so everything it shows comes from the
     * record.
     */
    private fun show(r: ScanRecord) {
        while (result.childCount > 1) result.removeViewAt(1)
        result.visibility = View.VISIBLE
        fun add(text: String, size: Float = 14f, color: Int = Palette.TEXT, bold: Boolean = false) =
            result.addView(label(text, size, color, bold), lpTop(6))
        // A demo result never shows a distance, even when one is present.
        add(if (r.isDemo) "DEMO — udaljenost skrivena" else r.distanceM?.let { "${Texts.f2(it)} m" } ?: "—", 34f, bold = true)
        add(Texts.anomaly(r.anomaly), 18f, Texts.anomalyColor(r.anomaly), bold = true)
        r.confidence?.let { add("Pouzdanost: ${Texts.f0(it)} %", color = Palette.MUTED) }
        val graph = EchoGraphView(this)
        // The demo graph gets only the masked curve and no axis, distance or markers.
        if (r.isDemo) graph.setData(null, r.masked ?: DoubleArray(0), null, null, true, "Udaljenost uz aktivnu licencu")
        else graph.setData(r.axis, r.amplitude ?: DoubleArray(0), r.distanceM, r.deadZoneM, false, null, r.fittings, r.suspects)
        result.addView(graph, lpTop(10, MATCH, dp(220)))
        r.warning?.let { add("⚠ $it", color = Palette.WARN) }
        if (r.fittings.isNotEmpty()) add("Spojevi / račve / koljena: " + r.fittings.joinToString(" · ") { "${Texts.f2(it)} m" }, color = Palette.VIOLET)
        // Reflections marked as multiples are left out; the rest are ordered by
        // ProResultComparator.
        val reflections = r.reflections.filter { !it.isMultiple }.sortedWith(ProResultComparator())
        if (reflections.isNotEmpty()) add("Refleksije", 13f, Palette.MUTED, bold = true)
        for (x in reflections) add("${Texts.f2(x.distanceM)} m · ${Texts.f1(x.levelDb)} dB · SNR ${Texts.f0(x.snrDb)} dB · ${Texts.role(x.role)}")
        for (q in r.qualityIssues) add("• $q", color = Palette.WARN)
        add("Brzina zvuka: ${r.soundSpeed?.let { "${Texts.f2(it)} m/s" } ?: "—"} · ${r.chirpRange ?: "—"}", color = Palette.MUTED)
        // The calibration line appears only for scans whose meta has a calibration object, i.e.
        // scans made in calibration mode.
        r.meta.optJSONObject("calibration")?.let {
            add("Kalibracija: ${Texts.calibration(it.optString("type"))} · ${it.optString("distance_m")} m", color = Palette.MUTED)
        }
        result.addView(actionButton("PDF izvještaj", BtnStyle.PRIMARY) { pdf(r) }, lpTop(12))
    }

    private fun pdf(r: ScanRecord) = work({
        // Building the PDF and loading the logo run in the background; the finished file is handed
        // to the main thread.
        ReportPdf.build(this, r, prefs.companyName, prefs.reportHeader, Branding.loadLogo(this))
    }, { file ->
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        // The read grant lets the app chosen in the chooser open the content URI.
        val send = Intent(Intent.ACTION_SEND).setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(send, "Podijeli izvještaj"))
    }, { say(scanMsg, errorText(it), Palette.DANGER) })

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQ_AUDIO) return
        // An empty result, e.g. a cancelled dialog, counts as denied.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) scan()
        else say(scanMsg, "Bez dozvole za mikrofon sken nije moguć.", Palette.WARN)
    }

    @Deprecated("Activity result API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // Other requests, a cancelled pick and a result with no URI are ignored.
        if (requestCode != REQ_LOGO || resultCode != RESULT_OK || uri == null) return
        // An IllegalArgumentException from importLogo shows its own message; other errors go
        // through errorText.
        work({ Branding.importLogo(this, uri) },
            { say(brandMsg, "Logo je uvezen.", Palette.OK); refresh() },
            { say(brandMsg, if (it is IllegalArgumentException) it.message ?: "" else errorText(it), Palette.DANGER) })
    }

    companion object {
        private const val REQ_AUDIO = 1
        private const val REQ_LOGO = 2
        /**
         * Refusals of a scan's content: drainPending drops these scans from the queue instead of
         * stopping on them.
         */
        private val CONTENT_REFUSALS = setOf("AUDIO_QUALITY_REJECTED", "BAD_CALIBRATION", "FILE_TOO_LARGE")
    }
}
