/*
 * Interactive graph view that holds the last data given to setData, draws it through
 * GraphRenderer.draw in onDraw and turns finger positions into a cursor index through
 * GraphRenderer.indexAt. Drawing and touch both fill rect with the view bounds and pass the same
 * style and masked flag, so the cursor index maps onto the drawn curve. The cursor is cleared on
 * new data and when the finger lifts or the gesture is cancelled.
 */
package com.alvobex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

/** Interaktivni graf: crta niz i (dodirom) prikazuje vrijednost pod prstom. */
class EchoGraphView(ctx: Context) : View(ctx) {
    /**
     * When x is null, the renderer plots against sample index and touch handling is refused.
     */
    private var x: DoubleArray? = null
    private var y: DoubleArray = DoubleArray(0)
    private var peak: Double? = null
    private var dead: Double? = null
    private var masked = false
    private var overlay: String? = null
    private var marks: DoubleArray? = null   // oznake (m)
    private var warnMarks: DoubleArray? = null   // upozoravajuće oznake (m)
    private val rect = RectF()
    /**
     * Index into x and y for the touched point. When it is null, no cursor is drawn.
     */
    private var cursor: Int? = null

    private val style = GraphStyle(
        bg = Palette.SURFACE, grid = Palette.BORDER, axisText = Palette.MUTED,
        line = Palette.ACCENT, fill = 0x33_22_D3_EE, peak = Palette.WARN, deadZone = 0x22_FF_FF_FF,
        cursor = Palette.TEXT, textPx = ctx.dpf(12f), strokePx = ctx.dpf(2f)
    )

    fun setData(
        axis: DoubleArray?, amp: DoubleArray, peak: Double?, dead: Double?, masked: Boolean, overlay: String?,
        marks: DoubleArray? = null, warnMarks: DoubleArray? = null
    ) {
        x = axis; y = amp; this.peak = peak; this.dead = dead; this.masked = masked; this.overlay = overlay
        // An old index could fall outside the new arrays, so the cursor is dropped together with
        // the data.
        this.marks = marks; this.warnMarks = warnMarks; cursor = null   // čisti dodirni kursor na novim podacima
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Rebuilt on every draw, so a resize is picked up without extra bookkeeping.
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        GraphRenderer.draw(canvas, rect, x, y, peak, dead, masked, style, cursor, overlay, marks, warnMarks)
    }

    @Suppress("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        val xs = x
        // Touch works only on an unmasked, calibrated axis whose length matches y and which has at
        // least two points. Returning false on ACTION_DOWN means the view receives no further
        // events for that gesture.
        if (masked || xs == null || xs.size != y.size || y.size < 2) return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                parent?.requestDisallowInterceptTouchEvent(true)   // povlačenje po grafu ne pomiče zaslon
                // Same bounds as onDraw, so indexAt computes the plot area exactly as the drawn
                // graph does.
                rect.set(0f, 0f, width.toFloat(), height.toFloat())
                cursor = GraphRenderer.indexAt(rect, style, masked, xs, e.x)
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { cursor = null; invalidate(); return true }
        }
        // Any other action falls back to the default View handling.
        return super.onTouchEvent(e)
    }
}
