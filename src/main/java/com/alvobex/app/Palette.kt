/*
 * Holds the app's colours as ARGB ints, parsed once by Color.parseColor when the object is first
 * accessed. EchoGraphView builds its GraphStyle from these, and GraphStyle takes VIOLET as the
 * default mark colour.
 */
package com.alvobex.app

/**
 * Paleta projekta — drži sve boje na jednom mjestu.
 */
object Palette {
    val BG: Int = android.graphics.Color.parseColor("#0B1220")
    val SURFACE: Int = android.graphics.Color.parseColor("#141E30")

    val SURFACE_2: Int = android.graphics.Color.parseColor("#1D2A40")
    val BORDER: Int = android.graphics.Color.parseColor("#2A3A55")
    val TEXT: Int = android.graphics.Color.parseColor("#F1F5F9")
    val MUTED: Int = android.graphics.Color.parseColor("#94A3B8")

    // akcent cijan
    val ACCENT: Int = android.graphics.Color.parseColor("#22D3EE")

    val ON_ACCENT: Int = android.graphics.Color.parseColor("#04131A")
    val DANGER: Int = android.graphics.Color.parseColor("#F87171")
    val WARN: Int = android.graphics.Color.parseColor("#FBBF24")
    val OK: Int = android.graphics.Color.parseColor("#34D399")
    val VIOLET: Int = android.graphics.Color.parseColor("#A78BFA")
}
