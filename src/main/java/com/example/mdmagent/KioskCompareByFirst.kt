/*
 * Orders Triple values by their first element; compareValues puts null before non-null, and a
 * non-Triple argument throws ClassCastException.
 */
package com.example.mdmagent

class KioskCompareByFirst<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return compareValues((a as Triple<*, *, *>).first as Comparable<*>?, (b as Triple<*, *, *>).first as Comparable<*>?)
    }
}
