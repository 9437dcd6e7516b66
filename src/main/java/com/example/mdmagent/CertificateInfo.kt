/*
 * Classifies a certificate's validity window against a given time into a state carrying a display
 * color, and turns it into a German or English status line. dates reads the window from an
 * X509Certificate, state chooses the case, and display pairs that state with text built through
 * date.
 */
package com.example.mdmagent

import java.security.cert.X509Certificate
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Gerätelokale Auswertung der Gültigkeitszeiträume von Zertifikaten. */
object CertificateInfo {
    /**
     * 30 days in milliseconds: 30 × 86,400,000 = 2,592,000,000.
     */
    const val WARNING_MS = 30L * 24 * 60 * 60 * 1000

    data class Dates(val from: Long, val until: Long)
    data class Seen(val dates: Dates, val observedAt: Long)
    data class Entry(val name: String, val installed: Boolean?, val dates: Dates?)

    enum class State(val color: Int) {
        VALID(0xFF16803C.toInt()),
        SOON(0xFF925900.toInt()),
        EXPIRED(0xFFC52222.toInt()),
        NOT_YET_VALID(0xFFC52222.toInt()),
        UNKNOWN(0xFF657080.toInt())
    }

    fun dates(cert: X509Certificate): Dates = Dates(cert.notBefore.time, cert.notAfter.time)

    /**
     * The order of the cases matters: a window with from >= until is UNKNOWN before any time test,
     * and with until ten days ahead of now the result is SOON, as it is at exactly 30 days because
     * the test uses <=.
     */
    fun state(dates: Dates?, now: Long): State = when {
        dates == null || dates.from >= dates.until -> State.UNKNOWN
        now >= dates.until -> State.EXPIRED
        now < dates.from -> State.NOT_YET_VALID
        dates.until - now <= WARNING_MS -> State.SOON
        else -> State.VALID
    }

    /**
     * Formats in the device's default time zone; English uses abbreviated month names, German uses
     * a numeric day.month.year form.
     */
    fun date(ms: Long, en: Boolean, withTime: Boolean = false): String {
        val pattern = when {
            en && withTime -> "dd MMM uuuu HH:mm"
            en -> "dd MMM uuuu"
            withTime -> "dd.MM.uuuu HH:mm"
            else -> "dd.MM.uuuu"
        }
        val locale = if (en) Locale.ENGLISH else Locale.GERMAN
        return DateTimeFormatter.ofPattern(pattern, locale)
            .withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(ms))
    }

    data class Display(val state: State, val text: String)

    fun display(dates: Dates?, now: Long, en: Boolean): Display {
        val state = state(dates, now)
        val text = when (state) {
            State.UNKNOWN -> if (en) "Validity unknown" else "Gültigkeit unbekannt"
            // dates cannot be null here because state returns UNKNOWN for null dates.
            State.NOT_YET_VALID -> (if (en) "Not valid before " else "Gültig ab ") + date(dates!!.from, en) +
                (if (en) " (not yet valid)" else " (noch nicht gültig)")
            State.EXPIRED -> (if (en) "Expired on " else "Abgelaufen am ") + date(dates!!.until, en)
            State.SOON -> (if (en) "Expires soon · valid until " else "Läuft bald ab · gültig bis ") + date(dates!!.until, en)
            State.VALID -> (if (en) "Valid until " else "Gültig bis ") + date(dates!!.until, en)
        }
        return Display(state, text)
    }
}
