/*
 * Renders one ScanRecord as a single A4 PDF page, in points, and writes it to a file in the app
 * cache. build lays the content out from top to bottom with a running text baseline y. drawText,
 * drawWrapped and drawRule all share one Paint, so each call sets the paint fields it needs first.
 * Sections with no data are skipped, and the footer always sits at a fixed baseline. Report files
 * older than a day are deleted before the new one is written.
 */
package com.alvobex.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ReportPdf {

    /**
     * A4 in points; LEFT and RIGHT bound every full-width element, giving a 499-point content
     * width.
     */
    private const val W = 595
    private const val H = 842
    private const val LEFT = 48f
    private const val RIGHT = 547f

    fun build(
        ctx: Context,
        r: ScanRecord,
        company: String?,
        header: String? = null,
        logo: Bitmap? = null,
    ): File {
        val doc = PdfDocument()
        val page = doc.startPage(PdfDocument.PageInfo.Builder(W, H, 1).create())
        val c = page.canvas
        val p = Paint(Paint.ANTI_ALIAS_FLAG)

        val INK = Color.rgb(15, 23, 42)
        val MUTED = Color.rgb(100, 116, 139)
        val ACCENT = Color.rgb(8, 145, 178)
        val RULE = Color.rgb(226, 232, 240)

        // y is always a text baseline, not a top edge; each element advances it by its own
        // spacing.
        var y = 58f
        p.color = ACCENT
        c.drawRect(0f, 0f, W.toFloat(), 8f, p)

        val logoBottom: Float
        if (logo != null && logo.width > 0 && logo.height > 0) {
            // Uniform scale to fit a 190×62 box, e.g. 400×100 gives min(0.475, 0.62) = 0.475, so
            // 190×47.5, with its top 32 above the first baseline.
            val sc = minOf(190f / logo.width, 62f / logo.height)
            val lw = logo.width * sc
            val lh = logo.height * sc
            c.drawBitmap(logo, null, RectF(LEFT, y - 32f, LEFT + lw, y - 32f + lh), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            logoBottom = y - 32f + lh
        } else {
            drawText(c, p, INK, y, "AlvoBex", 22f, ACCENT, bold = true)
            logoBottom = y
        }
        // Header lines are trimmed, cut to 48 chars, blanks dropped and at most 4 kept. If none
        // remain, or header is null, a non-blank company becomes the single line.
        val hdr: List<String> = if (header != null) {
            val headerLines = header.lines()
                .map { it.trim().take(48) }
                .filter { it.isNotEmpty() }
                .take(4)
            headerLines.ifEmpty { company?.takeIf { it.isNotBlank() }?.let { listOf(it) } ?: emptyList() }
        } else {
            company?.takeIf { it.isNotBlank() }?.let { listOf(it) } ?: emptyList()
        }
        // Header lines are right-aligned in the top right corner, the first one emphasised.
        var nyEnd = y
        run {
            var ny = 40f
            for ((i, line) in hdr.withIndex()) {
                val bold = i == 0
                val size = if (bold) 12.5f else 10f
                val color = if (bold) INK else MUTED
                drawText(c, p, INK, ny, line, size, color, bold, x = RIGHT, align = Paint.Align.RIGHT)
                ny += if (bold) 16f else 13f
            }
            // ny - 13 is the last baseline after a regular line, e.g. three lines at 40, 56, 69
            // leave ny = 82. The body then starts 20 below the lowest of first baseline, logo
            // bottom and header.
            nyEnd = maxOf(y, logoBottom, ny - 13f)
        }
        y = nyEnd + 20f

        drawText(c, p, INK, y, "Izvještaj akustične inspekcije cijevi", 11f, MUTED)
        // Date follows the device locale and shares the subtitle's baseline on the right.
        val dt = SimpleDateFormat("dd.MM.yyyy  HH:mm", Locale.getDefault()).format(Date(r.ts))
        drawText(c, p, INK, y, dt, 11f, MUTED, x = RIGHT, align = Paint.Align.RIGHT); y += 14f
        drawRule(c, p, RULE, y); y += 30f

        drawText(c, p, INK, y, "REZULTAT", 10f, MUTED, bold = true); y += 34f
        val distTxt = r.distanceM?.let { "${Texts.f2(it)} m" } ?: "—"
        drawText(c, p, INK, y, distTxt, 34f, INK, bold = true)
        // Unrecognised anomaly codes fall back to the ink colour.
        val anomColor = when (r.anomaly) {
            "OPEN_END_OR_JOINT_SEPARATION" -> Color.rgb(124, 58, 237)
            "HARD_BLOCKAGE" -> Color.rgb(220, 38, 38)
            "CLEAR" -> Color.rgb(5, 150, 105)
            "PARTIAL_OR_SOFT_OBSTRUCTION" -> Color.rgb(217, 119, 6)
            else -> INK
        }
        drawText(c, p, INK, y, Texts.anomaly(r.anomaly), 15f, anomColor, bold = true, x = 250f)
        y += 18f
        r.confidence?.let { drawText(c, p, INK, y, "Pouzdanost: ${Texts.f0(it)} %", 11f, MUTED, x = 250f) }
        // y advances even without a confidence value, so the layout below does not shift.
        y += 26f
        drawRule(c, p, RULE, y); y += 22f

        val speedTxt = r.soundSpeed?.let { "${Texts.f2(it)} m/s" } ?: "—"
        val resTxt = r.resolutionM?.let { "${Texts.f2(it)} m" }
        val dzTxt = r.deadZoneM?.let { "${Texts.f2(it)} m" }
        // Joins whichever values exist, e.g. "0.05 m / 0.30 m", or only one of them. If neither
        // exists, the cell shows "—".
        val resVal = listOfNotNull(resTxt, dzTxt).joinToString(" / ")
        val rows: List<Pair<String, String>> = listOf(
            "Promjer cijevi" to "Ø${r.diameterMm} mm",
            "Materijal" to Texts.material(r.material),
            "Temperatura zraka" to "${Texts.f1(r.tempC)} °C",
            "Brzina zvuka" to speedTxt,
            "Frekvencijski opseg" to (r.chirpRange ?: "—"),
            "Razlučivost / mrtva zona" to resVal.ifEmpty { "—" },
        )
        val rowH = 38f
        // Six rows become three pairs, with the second column 262 to the right. Each pair puts
        // labels 14 above values and takes 38 in total.
        for (row in rows.chunked(2)) {
            for ((i, kv) in row.withIndex()) {
                val x = LEFT + if (i == 0) 0f else 262f
                drawText(c, p, INK, y, kv.first, 9.5f, MUTED, x = x)
            }
            y += 14f
            for ((i, kv) in row.withIndex()) {
                val x = LEFT + if (i == 0) 0f else 262f
                drawText(c, p, INK, y, kv.second, 12f, INK, bold = true, x = x)
            }
            y += rowH - 14f
        }

        val axis = r.axis
        val amp = r.amplitude
        // Graph needs an axis and at least two amplitude samples; fittings are drawn as marks and
        // suspects as warnings.
        if (axis != null && amp != null && amp.size > 1) {
            y += 4f
            drawText(c, p, INK, y, "Graf jeke (kros-korelacija)", 10f, MUTED, bold = true); y += 8f
            val gh = 210f
            val gr = RectF(LEFT, y, RIGHT, y + gh)
            GraphRenderer.draw(c, gr, axis, amp, r.distanceM, r.deadZoneM, false,
                GraphStyle(
                    Color.rgb(248, 250, 252), RULE, MUTED,
                    ACCENT, Color.argb(40, 8, 145, 178),
                    Color.rgb(217, 119, 6), Color.argb(30, 100, 116, 139),
                    INK, 9f, 1.4f),
                marksM = r.fittings, warnM = r.suspects)
            y += gh + 22f
        }

        r.warning?.let {
            drawText(c, p, INK, y, "PROVJERITI", 10f, Color.rgb(217, 119, 6), bold = true); y += 14f
            y = drawWrapped(c, p, INK, y, it, 10.5f, Color.rgb(146, 64, 14))
            y += 6f
        }

        if (r.fittings.isNotEmpty()) {
            drawText(c, p, INK, y, "Spojevi / račve / koljena na putu (zvuk prolazi dalje)", 10f, MUTED, bold = true); y += 16f
            drawText(c, p, INK, y, r.fittings.joinToString("   ·   ") { "${Texts.f2(it)} m" }, 12f, Color.rgb(124, 58, 237), bold = true); y += 22f
        }

        // Only non-multiple reflections, nearest first, at most six. Listing stops once the
        // baseline passes 732, ahead of the footer.
        val prim = r.reflections.filter { !it.isMultiple }.sortedBy { it.distanceM }
        if (prim.isNotEmpty()) {
            drawText(c, p, INK, y, "Detektirane refleksije", 10f, MUTED, bold = true); y += 16f
            for (refl in prim.take(6)) {
                if (y > 732f) break
                // When the role has no text, the polarity is described instead.
                val role = Texts.role(refl.role).ifEmpty { if (refl.polarity == "INVERTED") "invertirano" else "isti polaritet" }
                drawText(c, p, INK, y, "${Texts.f2(refl.distanceM)} m", 10.5f, INK, bold = true)
                drawText(c, p, INK, y, "${Texts.f1(refl.levelDb)} dB  ·  SNR ${Texts.f0(refl.snrDb)} dB  ·  $role", 10.5f, INK, x = 120f)
                y += 15f
            }
            y += 8f
        }

        if (r.qualityIssues.isNotEmpty()) {
            drawText(c, p, INK, y, "Napomene o kvaliteti snimke", 10f, MUTED, bold = true); y += 15f
            // A new issue starts only while y < 742; once started, it wraps fully even past that.
            for (q in r.qualityIssues) if (y < 742f) { y = drawWrapped(c, p, INK, y, "• $q", 10f) }
            y += 6f
        }

        // Footer baseline is fixed regardless of where the body ended.
        y = 778f
        drawRule(c, p, RULE, y); y += 16f
        y = drawWrapped(c, p, INK, y,
            "Mjerenje je indikativno i ovisi o ispravnom nasjedanju adaptera, promjeru i materijalu cijevi. " +
                "Udaljenost se mjeri od ruba adaptera duž osi cijevi.", 8.5f, MUTED)
        // Scan ID and site share the baseline returned after the disclaimer.
        drawText(c, p, INK, y, "ID skena: ${r.scanId}", 8f, MUTED)
        drawText(c, p, INK, y, "alvobex.com", 8f, ACCENT, bold = true, x = RIGHT, align = Paint.Align.RIGHT)

        // The page must be finished before writeTo serialises the document.
        doc.finishPage(page)

        val dir = File(ctx.cacheDir, "reports").apply { mkdirs() }
        // Removes entries modified more than 86,400,000 ms (24 h) ago; a null listing skips
        // cleanup.
        dir.listFiles()?.forEach { if (System.currentTimeMillis() - it.lastModified() > 86_400_000L) it.delete() }

        // Locale.US keeps the filename digits ASCII. The name comes from scan time and diameter,
        // so re-exporting the same scan overwrites its file.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date(r.ts))
        val f = File(dir, "AlvoBex_${stamp}_D${r.diameterMm}mm.pdf")
        FileOutputStream(f).use { doc.writeTo(it) }
        doc.close()
        return f
    }

    private fun drawText(
        c: Canvas, p: Paint, ink: Int, baseline: Float, t: String, size: Float,
        color: Int = ink, bold: Boolean = false, x: Float = LEFT,
        align: Paint.Align = Paint.Align.LEFT,
    ) {
        // Every paint field used is set here because the Paint is shared with drawWrapped and
        // drawRule; ink only serves as the default colour.
        p.style = Paint.Style.FILL; p.textSize = size; p.color = color
        p.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        p.textAlign = align
        c.drawText(t, x, baseline, p)
    }

    // Draws word-wrapped text and returns the baseline below the last line.
    private fun drawWrapped(
        c: Canvas, p: Paint, ink: Int, baseline: Float, text: String, size: Float,
        color: Int = ink, maxW: Float = RIGHT - LEFT,
    ): Float {
        var y = baseline
        val lh = size * 1.35f
        // Size and typeface are set before breakText so measurement matches the regular text drawn
        // below.
        p.textSize = size; p.typeface = Typeface.DEFAULT
        var rem = text.trim()
        while (rem.isNotEmpty()) {
            val n = p.breakText(rem, true, maxW, null)
            // breakText returns how many chars fit in maxW. If not all fit, the cut moves back to
            // the last space at or before that index, else the cut falls at n. E.g. 30 of 50 chars
            // fit with a space at 27, so the line is 27 chars.
            val cut = if (n < rem.length) rem.lastIndexOf(' ', n).let { if (it > 0) it else n } else n
            val line = rem.substring(0, cut).trim()
            drawText(c, p, ink, y, line, size, color)
            y += lh
            rem = rem.substring(cut).trim()
        }
        // This is one line height (1.35 × size) below the last line; blank text returns the
        // baseline unchanged.
        return y
    }

    private fun drawRule(c: Canvas, p: Paint, color: Int, y: Float) {
        // Sets stroke width each time, since drawText leaves the shared paint in text settings.
        p.color = color; p.strokeWidth = 1f; c.drawLine(LEFT, y, RIGHT, y, p)
    }
}
