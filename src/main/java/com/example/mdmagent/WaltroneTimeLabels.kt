/*
 * Formats timer and stopwatch times: H:MM:SS from one hour on, else MM:SS; the stopwatch adds
 * tenths of a second. Countdowns round remaining time up, so 0.2 s left still shows 00:01.
 */
package com.example.mdmagent

object WaltroneTimeLabels {
    fun millisLabel(ms: Long, stopwatch: Boolean): String {
        val safe = ms.coerceAtLeast(0L)
        val totalSeconds = if (stopwatch) safe / 1000L else (safe + 999L) / 1000L
        val hours = totalSeconds / 3600L
        val minutes = (totalSeconds % 3600L) / 60L
        val seconds = totalSeconds % 60L
        val base = if (hours > 0) "%d:%02d:%02d".format(hours, minutes, seconds) else "%02d:%02d".format(minutes, seconds)
        return if (stopwatch) "$base.${(safe % 1000L) / 100L}" else base
    }
}
