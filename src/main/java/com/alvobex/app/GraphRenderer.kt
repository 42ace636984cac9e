/*
 * Stateless drawing of an amplitude curve with optional dead zone, axis marks, peak line, touch
 * cursor and overlay text. draw paints the layers in a fixed order, and each later layer covers
 * the earlier ones. plotRect is the single source of the plot area for both draw and indexAt, so a
 * touch x maps back to the same scale. X runs from 0 to the last axis value, and Y maps amplitude
 * 0..1 from bottom to top.
 */
package com.alvobex.app

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Iscrtavanje grafa odvojeno od stanja prikaza.
 * `axis == null`, duljina različita od `amp` ili masked -> jednolika os (indeksi);
 * inače os u metrima.
 */
object GraphRenderer {

    /** Pravokutnik iscrtavanja — ISTA metrika za crtež i dodir (jedan izvor istine). */
    fun plotRect(r: RectF, s: GraphStyle, masked: Boolean): RectF {
        // When masked, no metre labels are drawn below the axis, so the bottom margin shrinks.
        val bottom = if (masked) s.textPx * 0.6f else s.textPx * 2f
        return RectF(
            r.left + s.textPx * 0.8f, r.top + s.textPx * 2f,
            r.right - s.textPx * 0.8f, r.bottom - bottom,
        )
    }

    private fun niceStep(maxX: Double): Double {
        val cands = doubleArrayOf(0.5, 1.0, 2.0, 2.5, 5.0, 10.0)
        // Picks the first step giving at most six intervals. Example: maxX 12 gives 0.5→24, 1→12,
        // 2→6, so 2 is chosen. Above 60, the step stays 10 and there are more than six labels.
        for (c in cands) if (maxX / c <= 6) return c
        return 10.0
    }

    /** Indeks najbliže točke pod x-koordinatom dodira (kalibrirana os). */
    fun indexAt(r: RectF, s: GraphStyle, masked: Boolean, xs: DoubleArray, x: Float): Int {
        val p = plotRect(r, s, masked)
        // Like draw, this treats the last axis value as the right edge. A non-positive last value
        // falls back to 1.0 to avoid dividing by zero.
        val maxX = xs.last().takeIf { it > 0 } ?: 1.0
        // A touch outside the plot area snaps to the left or right end.
        val f = ((x - p.left) / p.width()).coerceIn(0f, 1f)
        val target = f * maxX
        var best = 0; var bestDist = Double.MAX_VALUE
        // Linear scan for the nearest axis value. Because the comparison is strict, a tie keeps
        // the earlier index.
        for (i in xs.indices) { val d = abs(xs[i] - target); if (d < bestDist) { bestDist = d; best = i } }
        return best
    }

    /**
     * @param cursorIndex indeks pod prstom (null = nema interakcije)
     * @param overlay     tekst iscrtan na vrhu grafa
     */
    fun draw(
        c: Canvas,
        r: RectF,
        axis: DoubleArray?,
        amp: DoubleArray,
        peakM: Double?,
        deadZoneM: Double?,
        masked: Boolean,
        s: GraphStyle,
        cursorIndex: Int? = null,
        overlay: String? = null,
        marksM: DoubleArray? = null,      // oznake (m) — trokuti na osi
        warnM: DoubleArray? = null,       // upozoravajuće oznake (m) — trokuti na osi
    ) {
        // One Paint is reused for every layer, so each block sets the style, colour and width it
        // needs. Blocks that change the typeface, text size or path effect restore them
        // afterwards.
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.style = Paint.Style.FILL
        p.color = s.bg
        c.drawRect(r, p)
        val n = amp.size
        // With fewer than two samples, only the background is drawn.
        if (n < 2) return

        // Područje iscrtavanja dijeli geometriju s dodirom (plotRect) — tako okomica
        // prati pravu crtu.
        val pr = plotRect(r, s, masked)
        // Falls back to sample indices. Example: n = 5 gives an axis of 0..4 and xmax 4.
        val xsArr = if (masked || axis == null || axis.size != n) DoubleArray(n) { it.toDouble() } else axis
        val xmax = xsArr[n - 1].takeIf { it > 0 } ?: 1.0

        fun px(v: Double) = pr.left + pr.width() * (v / xmax).toFloat()
        // Amplitudes outside 0..1 are clipped to the plot edges instead of spilling out.
        fun py(v: Double) = pr.bottom - pr.height() * v.coerceIn(0.0, 1.0).toFloat()

        // Mreža (4 horizontale).
        p.style = Paint.Style.STROKE; p.strokeWidth = s.strokePx * 0.6f; p.color = s.grid
        for (gi in 1..4) {
            // gi 1..4 places grid lines at 25, 50, 75 and 100 % of the plot height.
            val gy = pr.bottom - pr.height() * gi / 4f
            c.drawLine(pr.left, gy, pr.right, gy, p)
        }
        c.drawLine(pr.left, pr.bottom, pr.right, pr.bottom, p)

        // Mrtva zona (samo kalibrirano).
        if (!masked && deadZoneM != null && deadZoneM > 0) {
            p.style = Paint.Style.FILL; p.color = s.deadZone
            c.drawRect(pr.left, pr.top, px(deadZoneM), pr.bottom, p)
        }

        p.textSize = s.textPx
        p.typeface = android.graphics.Typeface.DEFAULT

        // Os X u metrima (samo kalibrirano).
        if (!masked) {
            val step = niceStep(xmax)
            p.style = Paint.Style.FILL; p.color = s.axisText; p.textAlign = Paint.Align.CENTER
            var mValue = 0.0
            // The 1e-6 tolerance keeps the last tick when repeated additions drift. Example: xmax
            // 3 with step 0.5 labels 0 through 3.0.
            while (mValue <= xmax + 1e-6) {
                // Steps below 1 show one decimal, and whole steps are rounded to integers. The
                // zero tick is always written "0 m".
                val label = if (step < 1) "%.1f".format(Locale.US, mValue) else "${mValue.roundToInt()}"
                c.drawText(if (mValue == 0.0) "0 m" else label, px(mValue), pr.bottom + s.textPx * 1.4f, p)
                mValue += step
            }
        }

        // Površina od osi do krivulje je osjenčana, gornji rub je oštra krivulja.
        val line = Path()
        val fill = Path()
        for (i in 0 until n) {
            val px0 = px(xsArr[i]); val py0 = py(amp[i])
            // The fill path starts on the baseline under the first point and then follows the
            // curve. The close after the loop drops back to the baseline under the last point.
            if (i == 0) { line.moveTo(px0, py0); fill.moveTo(px0, pr.bottom); fill.lineTo(px0, py0) }
            else { line.lineTo(px0, py0); fill.lineTo(px0, py0) }
        }
        fill.lineTo(px(xsArr[n - 1]), pr.bottom); fill.close()
        p.style = Paint.Style.FILL; p.color = s.fill
        c.drawPath(fill, p)
        p.style = Paint.Style.STROKE; p.strokeWidth = s.strokePx; p.color = s.line
        p.strokeJoin = Paint.Join.ROUND
        c.drawPath(line, p)

        // Oznake na osi (trokuti) u bojama mark i warnMark. Samo kalibrirano.
        listOf(marksM to s.mark, warnM to s.warnMark).forEach { (arr, color) ->
            if (!masked && arr != null) {
                p.style = Paint.Style.FILL; p.color = color
                arr.forEach { mv ->
                    if (mv <= 0 || mv > xmax) return@forEach
                    val tx = px(mv)
                    val tri = Path().apply {
                        // The triangle rises 1.6·h from the baseline with a base 1.2·h wide,
                        // centred on the mark.
                        val h = s.textPx * 0.7f
                        moveTo(tx, pr.bottom - h * 1.6f)
                        lineTo(tx - h * 0.6f, pr.bottom)
                        lineTo(tx + h * 0.6f, pr.bottom)
                        close()
                    }
                    c.drawPath(tri, p)
                }
            }
        }

        // Vršak — isprekidana okomica + istaknuta oznaka (samo kalibrirano).
        if (!masked && peakM != null && peakM <= xmax) {
            val px2 = px(peakM)
            p.color = s.peak; p.strokeWidth = s.strokePx
            // Dashes are 4 stroke widths on and 3 off. The effect is cleared right after,
            // otherwise later strokes would also be dashed.
            p.pathEffect = DashPathEffect(floatArrayOf(s.strokePx * 4, s.strokePx * 3), 0f)
            c.drawLine(px2, pr.top, px2, pr.bottom, p)
            p.pathEffect = null
            p.style = Paint.Style.FILL; p.typeface = android.graphics.Typeface.DEFAULT_BOLD
            p.textSize = s.textPx * 1.15f
            val tag = "%.2f m".format(Locale.US, peakM)
            val w = p.measureText(tag)
            // Centred over the peak line but clamped to stay 2 px inside the full rect r.
            val tx = (px2 - w / 2).coerceIn(r.left + 2f, r.right - w - 2f)
            p.textAlign = Paint.Align.LEFT
            c.drawText(tag, tx, pr.top - s.textPx * 0.5f, p)
            // Restores the regular typeface and size for the cursor text that follows.
            p.typeface = android.graphics.Typeface.DEFAULT; p.textSize = s.textPx
        }

        // Dodirni kursor (x iz indeksa).
        if (!masked && cursorIndex != null && cursorIndex in 0 until n) {
            val cx = px(xsArr[cursorIndex]); val cy = py(amp[cursorIndex])
            p.style = Paint.Style.STROKE; p.color = s.cursor; p.strokeWidth = s.strokePx * 0.8f
            c.drawLine(cx, pr.top, cx, pr.bottom, p)
            p.style = Paint.Style.FILL
            c.drawCircle(cx, cy, s.strokePx * 2.5f, p)
            // Amplitude is shown as a percentage, so 0.42 prints as "42 %". %% is a literal
            // percent sign.
            val tag = "%.2f m · %.0f %%".format(Locale.US, xsArr[cursorIndex], amp[cursorIndex] * 100)
            p.textSize = s.textPx; p.textAlign = Paint.Align.LEFT
            val w = p.measureText(tag)
            // The label goes right of the cursor when it fits before the plot's right edge,
            // otherwise left.
            val tx = if (cx + w + s.textPx < pr.right) cx + s.textPx * 0.5f else cx - w - s.textPx * 0.5f
            c.drawText(tag, tx, pr.top + s.textPx * 1.2f, p)
        }

        // Poruka na vrhu grafa.
        if (overlay != null) {
            // The overlay is drawn even when masked, and last, so it sits above everything else.
            p.style = Paint.Style.FILL; p.color = s.axisText; p.textAlign = Paint.Align.CENTER
            p.typeface = android.graphics.Typeface.DEFAULT_BOLD; p.textSize = s.textPx * 1.05f
            c.drawText(overlay, r.centerX(), r.top + s.textPx * 1.3f, p)
            p.typeface = android.graphics.Typeface.DEFAULT
        }
    }
}
