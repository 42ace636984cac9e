/*
 * Builds Android views in code instead of XML. dp and dpf convert density-independent values to
 * pixels from display density, and factory extensions on Context create labels, buttons, cards,
 * inputs and rows styled from Palette on rounded GradientDrawable backgrounds. Buttons layer a
 * RippleDrawable over their shape for touch feedback, and simpleWatcher reduces TextWatcher to one
 * callback with the final text. Nothing is stored; each call returns a new view the caller must
 * add to a parent.
 */
package com.alvobex.app

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

// ---- geometry / style helpers ----
const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

/**
 * Rounds to the nearest pixel, e.g. at density 2.75, dp(13) = 35.75 → 36.
 */
fun Context.dp(v: Int): Int = (v * resources.displayMetrics.density).roundToInt()
/**
 * Unrounded result, used where fractional pixels are fine, such as corner radii.
 */
fun Context.dpf(v: Float): Float = v * resources.displayMetrics.density

fun rounded(color: Int, radiusPx: Float, strokeColor: Int? = null, strokePx: Int = 0): GradientDrawable =
    GradientDrawable().apply {
        setColor(color)
        cornerRadius = radiusPx
        // Without a strokeColor no border is drawn, whatever strokePx is.
        if (strokeColor != null) setStroke(strokePx, strokeColor)
    }

/**
 * The margin is in dp, while width and height are layout constants or raw pixels.
 */
fun Context.lpTop(topDp: Int, w: Int = MATCH, h: Int = WRAP): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(w, h).apply { topMargin = dp(topDp) }

// ---- text ----
fun Context.label(text: String, sizeSp: Float = 15f, color: Int = Palette.TEXT, bold: Boolean = false) =
    TextView(this).apply {
        this.text = text
        // SP units let the text follow the user's font-size setting.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        setTextColor(color)
        if (bold) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

fun Context.actionButton(text: String, style: BtnStyle = BtnStyle.SECONDARY, onClick: () -> Unit): TextView {
    val b = TextView(this).apply {
        this.text = text
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_SP, if (style == BtnStyle.HERO) 24f else 15f)
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    // PRIMARY and HERO share colours and have no border; HERO differs only by larger text, padding
    // and radius.
    val (bg, fg, stroke) = when (style) {
        BtnStyle.PRIMARY -> Triple(Palette.ACCENT, Palette.ON_ACCENT, null)
        BtnStyle.HERO -> Triple(Palette.ACCENT, Palette.ON_ACCENT, null)
        BtnStyle.SECONDARY -> Triple(Palette.SURFACE_2, Palette.TEXT, Palette.BORDER)
        BtnStyle.GHOST -> Triple(Palette.BG, Palette.ACCENT, Palette.BORDER)
        BtnStyle.DANGER -> Triple(Palette.BG, Palette.DANGER, Palette.DANGER)
    }
    b.setTextColor(fg)
    val pad = if (style == BtnStyle.HERO) 26 else 13
    b.setPadding(dp(16), dp(pad), dp(16), dp(pad))
    val shape = rounded(bg, dpf(if (style == BtnStyle.HERO) 18f else 12f), stroke, dp(1))
    // The rounded shape is the ripple's content, so pressing draws the ripple over the button
    // colour.
    b.background = RippleDrawable(ColorStateList.valueOf(0x44FFFFFF), shape, null)
    // Marks the view clickable and focusable so it takes press states and keyboard focus.
    b.isClickable = true
    b.isFocusable = true
    b.setOnClickListener { onClick() }
    return b
}

/**
 * Disabling blocks clicks and dims the view to 45% opacity so the state is visible.
 */
fun TextView.setActive(active: Boolean) { isEnabled = active; alpha = if (active) 1f else 0.45f }

// ---- surfaces ----
fun Context.card(): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    background = rounded(Palette.SURFACE, dpf(14f), Palette.BORDER, dp(1))
    setPadding(dp(16), dp(14), dp(16), dp(14))
}

fun Context.input(hint: String, value: String = "", type: Int = InputType.TYPE_CLASS_TEXT): EditText =
    EditText(this).apply {
        setText(value)
        this.hint = hint
        // Set after the text, so the initial value is applied before the input type takes effect.
        inputType = type
        isSingleLine = true
        setTextColor(Palette.TEXT)
        setHintTextColor(Palette.MUTED)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        background = rounded(Palette.SURFACE_2, dpf(10f), Palette.BORDER, dp(1))
        setPadding(dp(14), dp(12), dp(14), dp(12))
    }

/** Horizontal row of equal-weight children. */
fun Context.row(views: Array<out TextView>, gapDp: Int = 10): LinearLayout =
    LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        views.forEachIndexed { i, v ->
            addView(v, LinearLayout.LayoutParams(0, WRAP, 1f).apply {
                // Zero width with weight 1 splits the row evenly, and only children after the
                // first get a leading gap, so three views get two gaps.
                if (i > 0) marginStart = dp(gapDp)
            })
        }
    }

fun simpleWatcher(onChange: (String) -> Unit) = object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    // A null Editable reports as an empty string; the before and during callbacks are ignored.
    override fun afterTextChanged(s: Editable?) { onChange(s?.toString() ?: "") }
}
