package com.alvobex.app

/** Poredak refleksija po udaljenosti (m), uzlazno. */
class ProResultComparator : Comparator<Reflection> {
    override fun compare(o1: Reflection, o2: Reflection): Int {
        // Equal distances return 0, so a stable sort keeps their input order.
        return compareValues(o1.distanceM, o2.distanceM)
    }
}
