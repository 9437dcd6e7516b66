/*
 * Adds a final tie-break on the third element;
 * KioskThenByThird(KioskThenBySecond(KioskCompareByFirst())) sorts by first, then second, then
 * third.
 */
package com.example.mdmagent

class KioskThenByThird<T>(private val baseComparator: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare: Int = baseComparator.compare(a, b)
        // Third elements decide only when both earlier comparators tie.
        return if (previousCompare != 0) previousCompare else compareValues((a as Triple<*, *, *>).third as Comparable<*>?, (b as Triple<*, *, *>).third as Comparable<*>?)
    }
}
