/*
 * Horizontal row of single-choice text chips built from key and title pairs, placed inside a
 * horizontal scroll view when scroll is set. A click on a chip calls select with that chip's key.
 * select restyles every chip as active or inactive and then reports the key to onSelect. The
 * initial key is applied in init without notifying.
 */
package com.alvobex.app

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Red opcija u obliku čipova. Za veliki broj opcija stavi [scroll] =
 * true da čipovi budu horizontalno skrolabilni.
 */
class ChipRow(
    ctx: Context,
    options: List<Pair<String, String>>,   // (ključ, prikazni naslov)
    initial: String?,
    scroll: Boolean = false,
    private val onSelect: (String) -> Unit,
) : LinearLayout(ctx) {

    /**
     * May be null, or a key not present in options, and in both cases no chip is highlighted.
     */
    var selected: String? = null
        private set
    /**
     * Keyed by option key; a duplicate key replaces the earlier entry, so that earlier chip
     * remains in the layout but is no longer restyled.
     */
    private val chips = LinkedHashMap<String, TextView>()

    init {
        orientation = HORIZONTAL
        // host za čipove — unutrašnji LinearLayout (ako se skrola) ili sam ovaj red
        val host: LinearLayout = if (scroll) {
            LinearLayout(ctx).apply { orientation = HORIZONTAL }
        } else this
        options.forEachIndexed { i, (key, title) ->
            val chip = TextView(ctx).apply {
                text = title
                gravity = Gravity.CENTER
                textSize = 16f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                setPadding(ctx.dp(14), ctx.dp(14), ctx.dp(14), ctx.dp(14))
                isClickable = true
                setOnClickListener { select(key) }
            }
            // Without scrolling, weight 1 and zero width give every chip an equal share of the
            // row; with scrolling, chips keep their natural width.
            val lp = if (scroll)
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            else
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            // The margin goes only between chips, never before the first one.
            if (i > 0) lp.marginStart = ctx.dp(8)
            host.addView(chip, lp)
            chips[key] = chip
        }
        if (scroll) {
            val scrollView = HorizontalScrollView(ctx).apply {
                isHorizontalScrollBarEnabled = false
                addView(host)
            }
            addView(scrollView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
        // notify = false keeps construction from firing onSelect.
        select(initial, notify = false)
    }

    fun select(key: String?, notify: Boolean = true) {
        selected = key
        chips.forEach { (k, v) ->
            val active = k == key
            v.setTextColor(if (active) Palette.ON_ACCENT else Palette.TEXT)
            v.background = rounded(
                Palette.ACCENT.takeIf { active } ?: Palette.SURFACE_2,
                context.dpf(10f),
                strokeColor = if (active) null else Palette.BORDER, strokePx = context.dp(1),
            )
        }
        // A null key clears all highlighting and makes no callback.
        if (notify && key != null) onSelect(key)
    }
}
