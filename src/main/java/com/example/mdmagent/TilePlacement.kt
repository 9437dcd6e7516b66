package com.example.mdmagent

import android.view.View

/** One concrete tile on the grid. */
data class TilePlacement(
    val view: View,
    val row: Int,
    val col: Int,
    val rowSpan: Int,
    val colSpan: Int,
    val widthDp: Int,
    val requiredHeightDp: Int,
)
