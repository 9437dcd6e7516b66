/*
 * Builds the on-device tiles (clock, event countdown, info text, countdown timer and stopwatch) as
 * Android views from a JSON tile description, and keeps them current while they are on screen.
 * card() reads the tile's kind and settings, lays out a gradient card with icon, status pill,
 * title, big reading and detail line, then installs a per-kind redraw closure. Timer state lives
 * in private SharedPreferences under a per-tile key prefix, so it survives view rebuilds, and is
 * computed from elapsedRealtime anchors rather than by counting ticks. A single main-thread ticker
 * calls the redraw closures of all attached cards, and subscribe() starts and stops it as cards
 * attach and detach.
 */
package com.example.mdmagent

import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Date
import org.json.JSONObject

/**
 * Process-wide singleton, so the handler, the ticker and the card registry are shared by every
 * tile built through card(); all of it is touched only on the main looper.
 */
object WaltroneLocalTiles {
    private const val DEFAULT = 0xFF7546D8.toInt()
    private const val INK = 0xFF18233A.toInt()
    private const val MUTED = 0xFF66758D.toInt()
    private const val BORDER = 0xFFDCE3ED.toInt()
    private const val GREEN = 0xFF16844A.toInt()
    private const val AMBER = 0xFFD18A21.toInt()
    private const val RED = 0xFFCF3E44.toInt()

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Cards currently attached to a window, mapped to their redraw hooks; a view attached again
     * simply replaces its own entry.
     */
    private val visibleCards = LinkedHashMap<View, VisibleUpdate>()
    /**
     * Self-reposting tick loop that stops itself once no card is registered, so nothing runs after
     * the last card detaches.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (visibleCards.isEmpty()) return
            // Iterates over a snapshot because a redraw can change the view hierarchy and fire
            // attach or detach callbacks that modify the map mid-loop; attached but hidden cards
            // are skipped.
            visibleCards.toList().forEach { (view, update) ->
                if (view.isShown) update.redraw()
            }
            // The delay is worked out after the redraws so that a stopwatch started during this
            // tick already counts as needing fast ticks.
            val delay = tickDelay()
            if (visibleCards.isNotEmpty()) handler.postDelayed(this, delay)
        }
    }

    /**
     * Redraw hook for one card, plus a query telling the ticker whether that card currently needs
     * frame-rate updates.
     */
    private data class VisibleUpdate(
        val redraw: () -> Unit,
        val needsFastTicks: () -> Boolean
    )

    /**
     * About 30 frames per second while a visible card asks for fast ticks (a running stopwatch),
     * once a second for any other visible card, and every five seconds when every registered card
     * is hidden.
     */
    private fun tickDelay(): Long = when {
        visibleCards.entries.any { (view, update) ->
            view.isShown && update.needsFastTicks()
        } -> 33L
        visibleCards.keys.any { it.isShown } -> 1_000L
        else -> 5_000L
    }

    /**
     * Registration follows the window lifecycle rather than creation, so a card that is built but
     * never attached never drives the ticker.
     */
    private fun subscribe(view: View, updater: () -> Unit, needsFastTicks: () -> Boolean = { false }) {
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                visibleCards[v] = VisibleUpdate(updater, needsFastTicks)
                // The first registered card starts the loop; removing first keeps at most one
                // pending ticker callback.
                if (visibleCards.size == 1) {
                    handler.removeCallbacks(ticker)
                    handler.post(ticker)
                }
            }

            // Detaching drops the card so the ticker keeps no reference to the discarded view.
            override fun onViewDetachedFromWindow(v: View) {
                visibleCards.remove(v)
                if (visibleCards.isEmpty()) {
                    handler.removeCallbacks(ticker)
                }
            }
        })
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; for example 8 dp at density 2.75 gives
     * 22 + 0.5, truncated to 22.
     */
    private fun dp(context: Context, value: Int) =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()

    private fun english(context: Context) =
        context.resources.configuration.locales[0].language == "en"

    /**
     * English text only when the first configured locale is English; every other language falls
     * back to the German string.
     */
    private fun tr(context: Context, de: String, en: String) = if (english(context)) en else de

    /**
     * Accepts only the exact #RRGGBB form; anything else, including colors with alpha, falls back
     * to DEFAULT.
     */
    private fun hex(value: String) =
        runCatching {
            if (value.matches(Regex("^#[0-9A-Fa-f]{6}$"))) Color.parseColor(value) else DEFAULT
        }.getOrDefault(DEFAULT)

    /**
     * Diagonal gradient from the given color to white, with a 1 dp outline in the stroke color.
     */
    private fun bg(context: Context, color: Int, stroke: Int, radius: Int = 16) = GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        intArrayOf(color, Color.WHITE)
    ).apply {
        cornerRadius = dp(context, radius).toFloat()
        setStroke(dp(context, 1), stroke)
    }

    private fun textView(context: Context, label: String, size: Float, color: Int, strong: Boolean = false) =
        TextView(context).apply {
            text = label
            textSize = size
            setTextColor(color)
            if (strong) setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD))
            // Large text (over 20 sp) is capped at three lines, smaller text at six.
            maxLines = if (size > 20f) 3 else 6
            setLineSpacing(dp(context, 1).toFloat(), 1f)
        }

    /**
     * Returns the time and date strings for the clock tile, both formatted from the same instant
     * so they always agree; for example twelve_hour plus show_seconds selects "hh:mm:ss a".
     */
    private fun clockLabel(context: Context, settings: JSONObject): Pair<String, String> {
        val locale = context.resources.configuration.locales[0]
        val timePattern = if (settings.optBoolean("twelve_hour", false)) {
            if (settings.optBoolean("show_seconds", false)) "hh:mm:ss a" else "hh:mm a"
        } else {
            if (settings.optBoolean("show_seconds", false)) "HH:mm:ss" else "HH:mm"
        }
        val now = Date()
        // The weekday is shown unless the setting is explicitly false.
        val datePattern = if (settings.optBoolean("show_weekday", true)) {
            "EEEE, dd.MM.yyyy"
        } else {
            "dd.MM.yyyy"
        }
        return SimpleDateFormat(timePattern, locale).format(now) to
            SimpleDateFormat(datePattern, locale).format(now)
    }

    private const val RUNNING = 0xFF087F53.toInt()
    private const val RUNNING_DARK = 0xFF15966B.toInt()
    private const val RUNNING_STROKE = 0xFF066B45.toInt()
    private const val PAUSED = 0xFFF8D56A.toInt()
    private const val PAUSED_DARK = 0xFFF2B638.toInt()
    private const val PAUSED_STROKE = 0xFFB17A19.toInt()
    private const val EXPIRED = 0xFFB82539.toInt()
    private const val EXPIRED_DARK = 0xFFD33A49.toInt()
    private const val EXPIRED_STROKE = 0xFFA41D2F.toInt()
    private const val PULSE = 0xFFDF4956.toInt()
    private const val PULSE_DARK = 0xFFC92B3F.toInt()

    private fun makeButton(context: Context, label: String, onTap: () -> Unit) = Button(context).apply {
        text = label
        textSize = 11f
        isAllCaps = false
        minHeight = dp(context, 36)
        backgroundTintList = ColorStateList.valueOf(0xFFF0EDF9.toInt())
        setTextColor(INK)
        setOnClickListener { onTap() }
    }

    /**
     * When confirmation is disabled the action runs at once; otherwise it runs only from the
     * dialog's positive button, and Cancel does nothing.
     */
    private fun confirmReset(context: Context, enabled: Boolean, action: () -> Unit) {
        if (!enabled) {
            action()
            return
        }
        AlertDialog.Builder(context)
            .setTitle(tr(context, "Zeit zurücksetzen?", "Reset time?"))
            .setMessage(tr(context, "Die bisherige Zeit wird gelöscht.", "The elapsed time will be cleared."))
            .setNegativeButton(tr(context, "Abbrechen", "Cancel"), null)
            .setPositiveButton(tr(context, "Zurücksetzen", "Reset")) { _, _ -> action() }
            .show()
    }

    /**
     * Builds one tile view from its JSON description. Info, clock and event_countdown return
     * early; every other kind falls through to the timer logic, which behaves as a countdown only
     * for "countdown" and as a stopwatch otherwise.
     */
    fun card(context: Context, tile: JSONObject): View {
        val kind = tile.optString("kind")
        val settings = tile.optJSONObject("settings") ?: JSONObject()
        // Only a 32-character lowercase hex id is used in preference keys; any other id maps to
        // the shared prefix tile_invalid_.
        val token = tile.optString("id")
            .takeIf { it.matches(Regex("^[0-9a-f]{32}$")) } ?: "invalid"
        val keyPrefix = "tile_${token}_"
        val prefs = preferences(context)
        // The accent drives the card outline, icon, pill and progress bar in the ready state.
        val accent = hex(tile.optString("accent", "#7546D8"))
        val shape = tile.optString("shape", "rounded")
        // Only the value "mini" selects the compact layout; every other size value uses the normal
        // one.
        val compact = tile.optString("size", "auto") == "mini"
        val background = 0xFFF7F5FD.toInt()
        val padding = if (compact) 8 else 13
        val radius = when (shape) {
            "pill" -> 28
            "square" -> 5
            else -> 16
        }

        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, padding), dp(context, 11), dp(context, padding), dp(context, 12))
            this.background = bg(context, background, accent, radius)
        }
        val icon = WaltroneIconCatalog.icon(
            context,
            when (kind) {
                "countdown", "stopwatch" -> "timer"
                "clock", "event_countdown" -> "clock"
                else -> "activity"
            },
            accent,
            if (compact) 22 else 27
        )
        // The pill first reads LOCAL; timer tiles overwrite it with their phase label on the first
        // redraw.
        val pill = textView(context, tr(context, "LOKAL", "LOCAL"), 9f, accent, true)
        card.addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            addView(
                icon,
                LinearLayout.LayoutParams(dp(context, 31), dp(context, 31))
            )
            addView(
                pill,
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
        })
        // Tile names are cut to 64 characters before display.
        val title = textView(context, tile.optString("name").take(64), if (compact) 12f else 14f, INK, true)
        card.addView(title)

        val primary = textView(
            context,
            "",
            if (compact) when (kind) {
                "clock", "event_countdown" -> 19f
                "stopwatch" -> 16f
                else -> 19f
            } else when (kind) {
                "clock", "event_countdown" -> 27f
                "stopwatch" -> 23f
                "info" -> 15f
                else -> 27f
            },
            INK,
            true
        ).apply {
            gravity = Gravity.CENTER_VERTICAL
        }
        card.addView(
            primary,
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(context, 8)
                bottomMargin = dp(context, 2)
            }
        )
        val subtitle = textView(
            context,
            settings.optString("subtitle").take(240),
            if (compact) 10f else 11f,
            MUTED
        )
        // The subtitle view is always created so colorize can tint it, but it is only added to the
        // card when the setting has text.
        if (settings.optString("subtitle").isNotEmpty()) card.addView(subtitle)
        val detail = textView(context, "", if (compact) 10f else 11f, MUTED)
        card.addView(detail)

        // Info tiles are static: the body, cut to 600 characters, goes into the primary line with
        // up to 16 lines, and no ticker subscription is made.
        if (kind == "info") {
            val body = settings.optString("body").take(600)
            primary.text = body.ifBlank { tr(context, "Information", "Information") }
            primary.textSize = if (compact) 12f else 15f
            primary.maxLines = 16
            card.contentDescription = "${tile.optString("name")}, ${subtitle.text}, ${primary.text}"
            return card
        }
        // Clock tiles are reformatted on every tick; text is assigned only when it changed, to
        // avoid needless relayouts.
        if (kind == "clock") {
            fun redraw() {
                val (time, date) = clockLabel(context, settings)
                if (primary.text.toString() != time) primary.text = time
                if (detail.text.toString() != date) detail.text = date
            }
            redraw()
            subscribe(card, {
                redraw()
            })
            card.contentDescription = tile.optString("name")
            return card
        }
        if (kind == "event_countdown") {
            // An event_at that is missing or not ISO-8601 with an offset leaves the target at 0,
            // so the tile shows the event as reached.
            val target = runCatching {
                OffsetDateTime.parse(settings.optString("event_at")).toInstant().toEpochMilli()
            }.getOrDefault(0L)
            // Severity starts at 0, which matches none of the severity colors, so the first redraw
            // always paints the background.
            var lastSeverity = 0
            var lastReading = ""
            fun redraw() {
                val now = System.currentTimeMillis()
                val overdue = target - now <= 0L
                val difference = (target - now).coerceAtLeast(0L)
                // Remaining days round up, so 25 hours (90,000,000 ms) is 1.04 days and shows as 2
                // days.
                val days = (kotlin.math.ceil(difference.toDouble() / 86_400_000.0)).toLong()
                val warning = settings.optInt("warning_days", 7)
                val critical = settings.optInt("critical_days", 1)
                // Thresholds are inclusive: with the defaults of 7 and 1, 2 to 7 days is amber, 1
                // day or less or an overdue event is red, and anything longer is green.
                val severity = when {
                    overdue || days <= critical -> RED
                    days <= warning -> AMBER
                    else -> GREEN
                }
                // The background is rebuilt only when the severity changes, not on every tick.
                if (lastSeverity != severity) {
                    val tint = when (severity) {
                        RED -> 0xFFFFF0F1.toInt()
                        AMBER -> 0xFFFFF7EA.toInt()
                        else -> 0xFFF3FAF6.toInt()
                    }
                    card.background = bg(context, tint, severity, radius)
                    primary.setTextColor(severity)
                    lastSeverity = severity
                }
                // Once the target passes, the reading switches to a fixed text and the detail line
                // is emptied.
                val first = if (overdue) tr(context, "Ereignis erreicht", "Event reached") else
                    "$days " + tr(context, if (days == 1L) "Tag" else "Tage", if (days == 1L) "day" else "days")
                val second = if (overdue) "" else {
                    // Whole hours and minutes left after removing whole days; 25 hours gives "1 h
                    // · 0 min" next to "2 days".
                    val hours = difference / 3_600_000L % 24
                    val minutes = difference / 60_000L % 60
                    tr(context, "Noch ", "Remaining ") + "$hours h · $minutes min"
                }
                val reading = first + second
                // Both lines are compared as one string so that a change in either line updates
                // both views together.
                if (reading != lastReading) {
                    primary.text = first
                    detail.text = second
                    lastReading = reading
                }
            }
            redraw()
            subscribe(card, { redraw() })
            card.contentDescription = tile.optString("name")
            return card
        }

        val isCountdown = kind == "countdown"
        // Configured duration in minutes, clamped to 1 minute through 24 hours; the default of 10
        // gives 600,000 ms.
        val defaultMs = settings.optInt("duration_minutes", 10)
            .coerceIn(1, 24 * 60) * 60_000L
        val configuredKey = "${keyPrefix}configured_ms"
        // When the configured duration differs from the one last stored, all countdown state for
        // this tile is reset to the new duration; adjustments made on the tablet survive rebuilds
        // until the configured duration changes.
        if (isCountdown && prefs.getLong(configuredKey, -1L) != defaultMs) {
            prefs.edit()
                .putLong(configuredKey, defaultMs)
                .putLong("${keyPrefix}base_ms", defaultMs)
                .putLong("${keyPrefix}remaining_ms", defaultMs)
                .putLong("${keyPrefix}start_ms", 0L)
                .putBoolean("${keyPrefix}running", false)
                .putBoolean("${keyPrefix}started", false)
                .putLong("${keyPrefix}expired_at", 0L)
                .putBoolean("${keyPrefix}alarmed", false)
                .apply()
        }

        // Only countdowns get a progress bar, scaled 0 to 1000 for permille resolution.
        var bar: ProgressBar? = null
        if (isCountdown) {
            bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 1_000
                progressTintList = ColorStateList.valueOf(accent)
                progressBackgroundTintList = ColorStateList.valueOf(0xFFE3E7EE.toInt())
            }
            card.addView(
                bar,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(context, 7)
                ).apply {
                    topMargin = dp(context, 8)
                    bottomMargin = dp(context, 6)
                }
            )
        }

        // Preset length, clamped to 1 minute through 24 hours whatever was stored.
        fun baseMs() = prefs.getLong("${keyPrefix}base_ms", defaultMs).coerceIn(60_000L, 24 * 3_600_000L)

        // Value frozen at the last start, pause or reset: time left for a countdown, time elapsed
        // for a stopwatch.
        fun storedMs() =
            prefs.getLong(
                "${keyPrefix}remaining_ms",
                if (isCountdown) baseMs() else 0L
            )

        // elapsedRealtime counts from boot, so start_ms only means something within one boot.
        // active() checks this by comparing wall clock minus elapsedRealtime with the stored
        // boot_anchor, allowing two minutes of clock drift. Its defaults make missing keys count
        // as not running: a missing start_ms is Long.MAX_VALUE, and a missing anchor of
        // Long.MIN_VALUE / 2 gives a difference far above 120,000 without overflowing.
        val elapsedNow = { SystemClock.elapsedRealtime() }

        // Running only counts while the stored boot anchor still matches the current boot.
        fun active() =
            prefs.getBoolean("${keyPrefix}running", false) &&
                prefs.getLong("${keyPrefix}start_ms", Long.MAX_VALUE) <= elapsedNow() &&
                kotlin.math.abs(
                    System.currentTimeMillis() - elapsedNow() -
                        prefs.getLong("${keyPrefix}boot_anchor", Long.MIN_VALUE / 2)
                ) < 120_000L

        // While running, the live value is the frozen value adjusted by the time since start_ms: a
        // countdown stored at 600,000 and started 90,000 ms ago shows 510,000 and never goes below
        // zero, while a stopwatch adds the elapsed time.
        fun currentMs(): Long {
            val stored = storedMs()
            if (!active()) return stored
            val elapsed = (elapsedNow() - prefs.getLong("${keyPrefix}start_ms", elapsedNow()))
                .coerceAtLeast(0L)
            return if (isCountdown) (stored - elapsed).coerceAtLeast(0L) else stored + elapsed
        }

        // One prebuilt background per timer state.
        fun colorBg(corners: Int, a: Int, b: Int, stroke: Int) =
            GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(a, b)).apply {
                cornerRadius = dp(context, corners).toFloat()
                setStroke(dp(context, 1), stroke)
            }
        // The state backgrounds are built once per card and swapped in as needed, so ticks
        // allocate no drawables.
        val runningBg = colorBg(radius, RUNNING, RUNNING_DARK, RUNNING_STROKE)
        val pausedBg = colorBg(radius, PAUSED, PAUSED_DARK, PAUSED_STROKE)
        val expiredBg = colorBg(radius, EXPIRED, EXPIRED_DARK, EXPIRED_STROKE)
        val pulseBg = colorBg(radius, PULSE, PULSE_DARK, EXPIRED)
        // Captured before any state change, so the ready state returns to the accent gradient
        // built at the top.
        val neutralBg = card.background
        // Last applied visual mode; recoloring happens only on a mode change, which matters at 33
        // ms ticks.
        var previousVisual = ""

        fun colorize(phase: WaltroneTimerStatus.Phase, blink: Boolean) {
            // With status_colors turned off, every phase looks like ready. An expired timer
            // alternates between pulse and expired according to the blink flag.
            val visualMode = when {
                !settings.optBoolean("status_colors", true) || phase == WaltroneTimerStatus.Phase.READY ->
                    "ready"
                phase == WaltroneTimerStatus.Phase.RUNNING -> "running"
                phase == WaltroneTimerStatus.Phase.PAUSED -> "paused"
                blink -> "pulse"
                else -> "expired"
            }
            val foreground = when (visualMode) {
                "running", "expired", "pulse" -> Color.WHITE
                "paused" -> 0xFF273246.toInt()
                else -> INK
            }
            val secondaryColor = when (visualMode) {
                "running", "expired", "pulse" -> 0xFFF0F6F4.toInt()
                "paused" -> 0xFF473E2C.toInt()
                else -> MUTED
            }
            if (previousVisual != visualMode) {
                previousVisual = visualMode
                card.background = when (visualMode) {
                    "running" -> runningBg
                    "paused" -> pausedBg
                    "expired" -> expiredBg
                    "pulse" -> pulseBg
                    else -> neutralBg
                }
                // In ready mode the icon, pill and bar keep the accent color; the other modes use
                // the mode's foreground color.
                icon.setColorFilter(if (visualMode == "ready") accent else foreground)
                pill.setTextColor(if (visualMode == "ready") accent else foreground)
                title.setTextColor(foreground)
                primary.setTextColor(foreground)
                subtitle.setTextColor(secondaryColor)
                detail.setTextColor(secondaryColor)
                bar?.progressTintList = ColorStateList.valueOf(
                    if (visualMode == "ready") accent else foreground
                )
                // The track behind the bar is a translucent white in every mode; the saturated
                // modes use a slightly more opaque alpha.
                bar?.progressBackgroundTintList = ColorStateList.valueOf(
                    if (visualMode in setOf("running", "expired", "pulse")) 0x77FFFFFF else 0x66FFFFFF
                )
            }
        }

        val actions = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // Assigned below before the first redraw call; redraw reads primaryButton, so calling it
        // earlier would throw.
        lateinit var primaryButton: Button
        lateinit var resetButton: Button

        // Recomputes the whole timer display from the stored state, and as a side effect persists
        // the transition to expired.
        fun redraw() {
            // Stop an expired countdown once and optionally play the alarm tone.
            val shown = currentMs()
            val running = active()
            // A countdown that has reached zero is no longer displayed as running, even before its
            // stored running flag is cleared.
            val showRunning = running && (!isCountdown || shown > 0L)
            if (
                isCountdown && running && shown == 0L &&
                !prefs.getBoolean("${keyPrefix}alarmed", false)
            ) {
                prefs.edit()
                    .putBoolean("${keyPrefix}alarmed", true)
                    .putBoolean("${keyPrefix}running", false)
                    .putLong("${keyPrefix}remaining_ms", 0L)
                    .putLong("${keyPrefix}expired_at", System.currentTimeMillis())
                    .apply()
                // The tone plays only when enabled and the card is visible; a tone generator that
                // cannot be created or started is silently skipped.
                if (settings.optBoolean("sound_enabled", false) && card.isShown) {
                    runCatching {
                        val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 65)
                        tone.startTone(ToneGenerator.TONE_PROP_BEEP, 300)
                        // The generator is released 500 ms later, after the 300 ms beep has
                        // finished.
                        val release = Runnable { tone.release() }
                        runCatching { handler.postDelayed(release, 500L) }
                    }
                }
            }
            // Also stamps the expiry time for a countdown that sits at zero without having run out
            // while running, so the blink timing has a start point.
            if (isCountdown && shown == 0L && prefs.getLong("${keyPrefix}expired_at", 0L) == 0L) {
                prefs.edit().putLong("${keyPrefix}expired_at", System.currentTimeMillis()).apply()
            }
            // Counts as started when flagged, or when the stored value differs from its idle
            // value: the preset for a countdown, zero for a stopwatch.
            val started = prefs.getBoolean("${keyPrefix}started", false) || (
                if (isCountdown) storedMs() != baseMs() else storedMs() > 0L
                )
            val phase = WaltroneTimerStatus.phase(
                isCountdown,
                showRunning,
                shown,
                baseMs(),
                started
            )
            // Blinking is suppressed when the system has animations turned off, and the blink
            // duration setting is clamped to 0 through 120 seconds.
            val blink = phase == WaltroneTimerStatus.Phase.EXPIRED &&
                ValueAnimator.areAnimatorsEnabled() &&
                WaltroneTimerStatus.blinkFrame(
                    phase,
                    System.currentTimeMillis(),
                    prefs.getLong("${keyPrefix}expired_at", 0L),
                    settings.optInt("expiry_blink_seconds", 30).coerceIn(0, 120)
                )
            colorize(phase, blink)

            val statusText = when (phase) {
                WaltroneTimerStatus.Phase.RUNNING -> tr(context, "LÄUFT", "RUNNING")
                WaltroneTimerStatus.Phase.PAUSED -> tr(context, "PAUSIERT", "PAUSED")
                WaltroneTimerStatus.Phase.EXPIRED -> tr(context, "ABGELAUFEN", "EXPIRED")
                WaltroneTimerStatus.Phase.READY -> tr(context, "BEREIT", "READY")
            }
            if (pill.text.toString() != statusText) pill.text = statusText
            // Countdowns and stopwatches share one formatter; the boolean is true only for the
            // stopwatch.
            val timeText = WaltroneTimeLabels.millisLabel(shown, !isCountdown)
            if (primary.text.toString() != timeText) primary.text = timeText
            val instruction = when (phase) {
                WaltroneTimerStatus.Phase.RUNNING -> tr(
                    context, "\u25cf Läuft · Tippen zum Pausieren", "\u25cf Running · Tap to pause"
                )
                WaltroneTimerStatus.Phase.PAUSED -> tr(
                    context, "\u2161 Pausiert · Tippen zum Fortsetzen", "\u2161 Paused · Tap to resume"
                )
                WaltroneTimerStatus.Phase.EXPIRED -> tr(
                    context, "Zeit abgelaufen · Tippen zum Neustart", "Time is up · Tap to restart"
                )
                WaltroneTimerStatus.Phase.READY -> tr(
                    context, "Bereit · Tippen zum Starten", "Ready · Tap to start"
                )
            }
            if (detail.text.toString() != instruction) detail.text = instruction
            // Pause label while the display is running, Start label otherwise, including for an
            // expired countdown.
            val buttonLabel = (if (showRunning) "\u2161 " else "\u25b6 ") +
                (if (showRunning) tr(context, "Pause", "Pause") else tr(context, "Start", "Start"))
            if (primaryButton.text.toString() != buttonLabel) primaryButton.text = buttonLabel
            // Fraction of the preset remaining, in permille: 5 of 10 minutes gives 500; the clamp
            // also covers stored values above the preset.
            val progress = ((shown.toDouble() / baseMs()) * 1_000).toInt().coerceIn(0, 1_000)
            if (bar?.progress != progress) bar?.progress = progress
        }

        // Toggles the timer: pausing freezes the live value, and starting stores a fresh
        // elapsedRealtime start and boot anchor.
        fun startPause() {
            val shown = currentMs()
            if (active()) {
                prefs.edit()
                    .putBoolean("${keyPrefix}running", false)
                    .putLong("${keyPrefix}remaining_ms", shown)
                    .apply()
            } else {
                // Restarting an expired countdown begins again from the full preset rather than
                // from zero; starting also clears the expiry stamp and alarm flag so the next
                // expiry alarms again.
                prefs.edit()
                    .putBoolean("${keyPrefix}running", true)
                    .putLong(
                        "${keyPrefix}remaining_ms",
                        if (isCountdown && shown <= 0L) baseMs() else shown
                    )
                    .putLong("${keyPrefix}start_ms", elapsedNow())
                    .putLong(
                        "${keyPrefix}boot_anchor",
                        System.currentTimeMillis() - elapsedNow()
                    )
                    .putBoolean("${keyPrefix}started", true)
                    .putLong("${keyPrefix}expired_at", 0L)
                    .putBoolean("${keyPrefix}alarmed", false)
                    .apply()
            }
            redraw()
            // A stopwatch needs fast ticks as soon as it runs, so the ticker is reposted at once
            // instead of waiting out a pending 1 s or 5 s delay.
            if (card.isShown && kind == "stopwatch") {
                handler.removeCallbacks(ticker)
                handler.post(ticker)
            }
        }

        // Clears running and progress state but keeps base_ms, so a countdown returns to its
        // current preset, including tablet adjustments.
        fun reset() {
            prefs.edit()
                .putBoolean("${keyPrefix}running", false)
                .putLong("${keyPrefix}remaining_ms", if (isCountdown) baseMs() else 0L)
                .putLong("${keyPrefix}start_ms", 0L)
                .putBoolean("${keyPrefix}started", false)
                .putLong("${keyPrefix}expired_at", 0L)
                .putBoolean("${keyPrefix}alarmed", false)
                .apply()
            redraw()
        }

        // Ignored while running. It works from the current value, not the old preset: a paused
        // countdown at 4:30 with a 1-minute step becomes a new 5:30 preset, clamped to 1 minute
        // through 24 hours.
        fun adjustPreset(delta: Long) {
            if (active()) return
            val next = (currentMs() + delta).coerceIn(60_000L, 24 * 3_600_000L)
            prefs.edit()
                .putLong("${keyPrefix}base_ms", next)
                .putLong("${keyPrefix}remaining_ms", next)
                .putBoolean("${keyPrefix}started", false)
                .putLong("${keyPrefix}expired_at", 0L)
                .putBoolean("${keyPrefix}alarmed", false)
                .apply()
            redraw()
        }

        // The card, the primary button and the reset button all share the same start/pause and
        // reset handlers.
        primaryButton = makeButton(context, tr(context, "\u25b6 Start", "\u25b6 Start")) {
            startPause()
        }
        resetButton = makeButton(context, "\u21ba") {
            confirmReset(context, settings.optBoolean("confirm_reset", true)) { reset() }
        }
        card.isClickable = true
        card.isFocusable = true
        card.setOnClickListener {
            startPause()
        }
        // Returning true consumes the long press so it does not also trigger the click's
        // start/pause.
        card.setOnLongClickListener {
            confirmReset(context, settings.optBoolean("confirm_reset", true)) { reset() }
            true
        }
        primaryButton.setOnClickListener {
            startPause()
        }
        resetButton.contentDescription = tr(context, "Zeit zurücksetzen", "Reset time")
        resetButton.setOnClickListener { confirmReset(context, settings.optBoolean("confirm_reset", true)) { reset() } }
        actions.addView(primaryButton, LinearLayout.LayoutParams(0, dp(context, 40), 1f))
        actions.addView(resetButton, LinearLayout.LayoutParams(dp(context, 55), dp(context, 40)))

        // The minus and plus buttons appear only on countdowns that allow tablet adjustment, and
        // are disabled while the timer runs.
        if (isCountdown && settings.optBoolean("allow_tablet_adjust", false)) {
            // Adjustment step in whole minutes, clamped to 1 through 15; the default is one
            // minute.
            val step = settings.optInt("minute_step", 1).coerceIn(1, 15) * 60_000L
            val adjust = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
            val minus = makeButton(context, "\u2212 ${step / 60_000} min") { adjustPreset(-step) }
            val plus = makeButton(context, "+ ${step / 60_000} min") { adjustPreset(step) }
            adjust.addView(minus, LinearLayout.LayoutParams(0, dp(context, 40), 1f))
            adjust.addView(plus, LinearLayout.LayoutParams(0, dp(context, 40), 1f))
            card.addView(adjust, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Wraps redraw so the adjustment buttons follow the running state on every tick.
            fun updateAdjustmentState() {
                redraw()
                minus.isEnabled = !active()
                plus.isEnabled = !active()
            }
            card.addView(actions)
            // The initial draw runs only here, after both buttons exist.
            updateAdjustmentState()
            subscribe(card, { updateAdjustmentState() })
        } else {
            card.addView(actions)
            redraw()
            // Only a running stopwatch asks for 33 ms ticks; countdowns redraw once a second.
            subscribe(card, { redraw() }) { kind == "stopwatch" && active() }
        }
        card.contentDescription = "${tile.optString("name")}, ${tr(context, "Tippen: Start oder Pause; lange drücken: Reset", "Tap to start or pause; long press to reset")}"
        return card
    }

    /**
     * One private preferences file holds the state of every tile, kept apart by the per-tile key
     * prefix.
     */
    private fun preferences(context: Context) =
        context.getSharedPreferences("waltrone_local_tiles", Context.MODE_PRIVATE)
}
