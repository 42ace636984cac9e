package com.alvobex.app

/** Stil/paleta za iscrtavanje grafa. */
class GraphStyle(
    val bg: Int,
    val grid: Int,
    val axisText: Int,
    val line: Int,
    val fill: Int,
    val peak: Int,
    val deadZone: Int,
    val cursor: Int,
    val textPx: Float,
    val strokePx: Float,
    /** boja oznaka na osi (trokuti) */
    val mark: Int = Palette.VIOLET,
    /** boja upozoravajućih oznaka na osi */
    val warnMark: Int = 0xFFF59E0B.toInt(),
)
