package com.example.mdmagent

/** Wunschzustand einer Gruppenaktion */
data class GroupAction(val action: String, val level: Int?, val rgb: IntArray?, val kelvin: Int?)
