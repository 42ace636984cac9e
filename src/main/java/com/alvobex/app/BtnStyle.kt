package com.alvobex.app

/** Stilovi dugmadi. */
enum class BtnStyle { HERO, PRIMARY, SECONDARY, GHOST, DANGER }
