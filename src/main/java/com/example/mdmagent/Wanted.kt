/*
 * Plain value of kind, key, URL and revision, compared by all four.
 */
package com.example.mdmagent

data class Wanted(val kind: String, val key: String, val url: String, val revision: Int)
