/*
 * Adds a tie-break on a Triple's second element after whatever the wrapped comparator decides.
 */
package com.example.mdmagent

class KioskThenBySecond<T>(private val baseComparator: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val previousCompare: Int = baseComparator.compare(a, b)
        // Second elements are compared only when the base result is 0, so (1, "a", x) sorts before
        // (1, "b", y).
        return if (previousCompare != 0) previousCompare else compareValues((a as Triple<*, *, *>).second as Comparable<*>?, (b as Triple<*, *, *>).second as Comparable<*>?)
    }
}
