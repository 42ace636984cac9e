package com.alvobex.app

/** Uma reflexão. */
class Reflection(
    val distanceM: Double,
    val levelDb: Double,
    val snrDb: Double,
    val polarity: String,
    // Papel da reflexão na interpretação; "MULTIPLE" marca uma réplica, "" por omissão.
    val role: String = "",
) {
    /** Réplica de outra reflexão. */
    val isMultiple get() = role == "MULTIPLE"
}
