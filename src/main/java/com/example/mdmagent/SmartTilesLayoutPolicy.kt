/*
 * Chooses a responsive column count from the free width and tile count, and grows per-row heights
 * so that tiles spanning one or more rows get enough total height without raising unrelated rows.
 */
package com.example.mdmagent

/** Responsive grid column count per free content width (dp), grid tiles and mini row. */
object SmartTilesLayoutPolicy {
    fun columns(availableDp: Int, count: Int, hasMini: Boolean = false): Int {
        if (count <= 0) return 1
        val gridCol = when {
            availableDp < 290 -> 1
            availableDp < 500 -> 2
            availableDp < 700 -> 3
            availableDp < 950 -> 4
            else -> 5
        }
        // With a mini row the width-based count is kept as is; otherwise it is capped by the tile
        // count, e.g. 600dp with 2 tiles gives 3, then 2.
        return if (hasMini) gridCol else gridCol.coerceAtMost(count).coerceAtLeast(1)
    }

    data class RowRequirement(
        val startRow: Int,
        val rowSpan: Int,
        val heightDp: Int,
    )

    /**
     * Distribute tall native tile requirements across the rows they occupy without
     * inflating every other row.
     */
    fun fitRowHeights(
        rowCount: Int,
        defaultHeightDp: Int,
        gapDp: Int,
        requirements: List<RowRequirement>,
    ): List<Int> {
        val heights = MutableList(rowCount.coerceAtLeast(0)) { defaultHeightDp.coerceAtLeast(1) }
        /**
         * Single-row requirements are applied first, so multi-row tiles only add whatever deficit
         * remains after their rows have grown.
         */
        requirements
            .sortedWith(compareBy<RowRequirement> { it.rowSpan }.thenBy { it.startRow })
            .forEach { requirement ->
                if (requirement.startRow < 0 || requirement.rowSpan <= 0 ||
                    requirement.startRow + requirement.rowSpan > heights.size
                ) {
                    // Requirements that start before row zero or run past the last row are
                    // ignored.
                    return@forEach
                }
                // Gaps between the spanned rows count toward the available height.
                val currentAvailableHeight = (requirement.startRow until
                    requirement.startRow + requirement.rowSpan).sumOf { heights[it] } +
                    ((requirement.rowSpan - 1) * gapDp)
                val deficit = (requirement.heightDp - currentAvailableHeight).coerceAtLeast(0)
                if (deficit == 0) return@forEach
                // The deficit is split evenly and the first rows take the remainder, e.g. 7dp over
                // 3 rows adds 3, 2 and 2.
                val perRow = deficit / requirement.rowSpan
                val remainder = deficit % requirement.rowSpan
                repeat(requirement.rowSpan) { offset ->
                    val row = requirement.startRow + offset
                    heights[row] += perRow + if (offset < remainder) 1 else 0
                }
            }
        return heights
    }
}
