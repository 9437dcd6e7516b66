/*
 * Derives a timer's phase from its running, started and amount inputs, then decides expiry blink
 * frames; callers pass the phase result into blinkFrame.
 */
package com.example.mdmagent

/**
 * Pure state helpers for timer phase and expiry blinking.
 */
object WaltroneTimerStatus {

    enum class Phase {
        READY,
        RUNNING,
        PAUSED,
        EXPIRED,
    }

    fun phase(
        isCountdown: Boolean,
        running: Boolean,
        amountMs: Long,
        baseMs: Long,
        started: Boolean,
    ): Phase = when {
        // Checked first, so a countdown that has reached zero reports EXPIRED even while still
        // running.
        isCountdown && amountMs <= 0L -> Phase.EXPIRED
        running -> Phase.RUNNING
        // A countdown is ready only when untouched at its base amount; a count-up is ready only at
        // zero or below.
        !started && (if (isCountdown) amountMs == baseMs else amountMs <= 0L) -> Phase.READY
        else -> Phase.PAUSED
    }

    /**
     * True on every other elapsed-expiry second while the expired blink window
     * is open. A [seconds] outside 1..120 disables blinking.
     */
    fun blinkFrame(
        phase: Phase,
        nowMillis: Long,
        expiredAtMillis: Long,
        seconds: Int,
    ): Boolean {
        if (phase != Phase.EXPIRED || seconds <= 0 || seconds > 120 || expiredAtMillis <= 0L) return false
        if (nowMillis < expiredAtMillis) return false
        val elapsed = nowMillis - expiredAtMillis
        if (elapsed >= seconds * 1000L) return false
        // Odd whole seconds blink; for example, an elapsed time of 1500 ms gives second 1, so the
        // result is true.
        return elapsed / 1000L % 2L == 1L
    }
}
