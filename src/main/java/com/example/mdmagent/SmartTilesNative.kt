/*
 * Builds the dashboard view for one board JSON, using a map of entity statuses keyed by each
 * tile's source_ref. render reads up to 50 tiles, and groupEntries folds grouped tiles into one
 * entry per group. Each entry is placed first-fit in a grid whose cell count comes from
 * SmartTilesLayoutPolicy, then built by one card builder (group, local, Kuma overview, room
 * climate or generic tile) and measured. The measured heights feed fitRowHeights before everything
 * is added to a GridLayout. The object holds no mutable state, so every render call builds a new
 * view tree, and the callbacks are attached only to cards that pass their tappability checks.
 */
package com.example.mdmagent

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Stateless helper object: all inputs arrive as arguments to render, and every card builder below
 * is private and called only from the placement loop in render.
 */
object SmartTilesNative {
    /**
     * The hex literals exceed Int range, so Kotlin types them as Long; toInt keeps the same ARGB
     * bits for use as Android color ints.
     */
    private const val PURPLE = 0xFF7546D8.toInt()
    private const val INK = 0xFF18233A.toInt()
    private const val MUTED = 0xFF66758D.toInt()
    private const val SOFT = 0xFFF5F7FB.toInt()
    private const val BORDER = 0xFFDCE3ED.toInt()

    /**
     * A single tile has tile set and group null. A group entry has tile null, the group JSON, and
     * the member tiles that were claimed by that group.
     */
    private data class CardEntry(val tile: JSONObject?, val group: JSONObject?, val members: List<JSONObject> = emptyList())

    /**
     * Rounds to the nearest pixel instead of truncating, e.g. 8 dp at density 2.75 gives 22.0 +
     * 0.5 = 22.5, which becomes 22 px.
     */
    private fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Accepts only the six-digit "#RRGGBB" form; "#FFF", an alpha form like "#80FF0000" or null
     * all fall back to PURPLE, and the catch covers any parse failure.
     */
    private fun accent(value: String?): Int = try {
        if (value != null && value.matches(Regex("^#[0-9a-fA-F]{6}\$"))) Color.parseColor(value) else PURPLE
    } catch (_: Exception) { PURPLE }

    /**
     * Linear mix of color over a background, defaulting to white. ratio 1 returns color, and ratio
     * 0 returns over. Example: red 100 over white at 0.21 gives 100*0.21 + 255*0.79 + 0.5 =
     * 222.95, which becomes 222.
     */
    private fun blend(color: Int, over: Int = Color.WHITE, ratio: Float): Int {
        val r = (Color.red(color) * ratio + Color.red(over) * (1 - ratio) + 0.5f).toInt().coerceIn(0, 255)
        val g = (Color.green(color) * ratio + Color.green(over) * (1 - ratio) + 0.5f).toInt().coerceIn(0, 255)
        val b = (Color.blue(color) * ratio + Color.blue(over) * (1 - ratio) + 0.5f).toInt().coerceIn(0, 255)
        return Color.rgb(r, g, b)
    }

    /**
     * The stroke width is passed straight to setStroke in raw pixels, not dp; callers pass 0 for
     * borderless backgrounds.
     */
    private fun roundedDrawable(fill: Int, strokeColor: Int, radiusPx: Int, strokeWidth: Int = 1): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = radiusPx.toFloat()
            setStroke(strokeWidth, strokeColor)
        }

    /**
     * Shared text factory: the text is cut to maxLines with an ellipsis at the end, so long names
     * never grow a card beyond the lines allowed here.
     */
    private fun text(
        context: Context,
        content: String,
        sp: Float,
        color: Int,
        bold: Boolean = false,
        maxLines: Int = 2,
    ): TextView = TextView(context).apply {
        text = content
        textSize = sp
        setTextColor(color)
        if (bold) setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        this.maxLines = maxLines
        ellipsize = TextUtils.TruncateAt.END
        includeFontPadding = true
    }

    /**
     * An explicit checkmk_has_last_value flag always wins. Without it, a last value counts as
     * present only when there is a real timestamp and a display text that is not one of the
     * placeholder texts.
     */
    private fun checkmkHasLastValue(tile: JSONObject): Boolean {
        if (tile.has("checkmk_has_last_value")) {
            return tile.optBoolean("checkmk_has_last_value", false)
        }
        // The isNull guard is needed because optString turns a JSON null into the text "null"; the
        // later != "null" check also covers a literal "null" string.
        val updatedAt = if (tile.isNull("value_updated_at")) {
            ""
        } else {
            tile.optString("value_updated_at", "")
        }
        val display = tile.optString("value_display", "")
        // Placeholder display texts that mean "no measurement", so they never count as a stored
        // value.
        val unavailable = setOf("Nicht verfügbar", "Noch kein Messwert", "null")
        return updatedAt.isNotBlank() && updatedAt != "null" &&
            display.isNotBlank() && display !in unavailable
    }


    /**
     * Only the language of the first configured locale decides; any language other than "en" gets
     * the German texts.
     */
    private fun isEnglish(context: Context): Boolean =
        context.resources.configuration.locales[0].language == "en"

    /**
     * Describes which device an MDM tile reports on. Refs that do not start with "device." get an
     * empty string, which tileCard uses to skip the line.
     */
    private fun mdmOrigin(context: Context, tile: JSONObject): String {
        val ref = tile.optString("source_ref", "")
        if (!ref.startsWith("device.")) return ""

        val stored = tile.optString("mdm_scope", "")
        // A stored mdm_scope wins; otherwise the ref prefix decides, and any other "device." ref
        // counts as fleet-wide.
        val scope = stored.ifBlank {
            when {
                ref.startsWith("device.self.") -> "self"
                ref.startsWith("device.id.") -> "specific"
                else -> "fleet"
            }
        }
        val english = isEnglish(context)
        // The device name is trimmed and limited to 100 characters; a JSON null is treated as no
        // name.
        val name = if (tile.isNull("mdm_device_name")) {
            ""
        } else {
            tile.optString("mdm_device_name", "").trim().take(100)
        }

        return when (scope) {
            "fleet" -> if (english) "Entire fleet" else "Gesamte Flotte"
            "self" -> if (name.isNotBlank()) {
                (if (english) "This tablet: " else "Dieses Tablet: ") + name
            } else if (english) {
                "This tablet (automatic)"
            } else {
                "Eigenes Tablet (automatisch)"
            }
            "specific" -> if (name.isNotBlank()) {
                name
            } else {
                // A positive mdm_device_id is used first, and otherwise the number is parsed from
                // the ref. Example: ref "device.id.42.battery" with no name or id gives "Tablet
                // #42 (unavailable)". The regex needs a dot after the digits, so "device.id.42"
                // alone yields "Tablet #?".
                val idValue = tile.optInt("mdm_device_id", -1)
                val id = if (idValue > 0) idValue else {
                    Regex("^device\\.id\\.([0-9]+)\\.").find(ref)
                        ?.groupValues?.get(1)?.toIntOrNull()
                }
                "Tablet #" + (id?.toString() ?: "?") + if (english) " (unavailable)" else " (nicht verfügbar)"
            }
            else -> ""
        }
    }

    /**
     * Produces the main value text for a generic tile. The branches are checked in a fixed order:
     * Checkmk flag, Uptime Kuma source, MDM source, then the Home Assistant status looked up by
     * source_ref. The first match returns.
     */
    private fun value(context: Context, tile: JSONObject, statuses: Map<String, JSONObject>): String {
        var unit = tile.optString("unit", "").take(16)

        // value_stale defaults to true here, so a Checkmk tile without that field shows the
        // placeholder unless checkmkHasLastValue finds a stored value.
        if (tile.optBoolean("checkmk_monitor", false)) {
            if (tile.optBoolean("value_stale", true) && !checkmkHasLastValue(tile)) {
                return "Noch kein Messwert"
            }
            val display = tile.optString("value_display", "")
            if (display.isNotBlank()) return display.take(120)
            val value = tile.optString("value", "Nicht verfügbar")
            val updatedUnit = tile.optString("unit", "")
            return "$value${if (updatedUnit.isNotBlank()) " $updatedUnit" else ""}".take(120)
        }

        // Uptime Kuma values are shown as sent, with no unit and no length cap.
        if (tile.optString("source") == "uptime-kuma") {
            return tile.optString("value", "Unbekannt")
        }

        // value_stale defaults to false for MDM tiles, unlike the Checkmk branch.
        if (tile.optString("source") == "mdm") {
            val mdmValue = tile.opt("value")
            val english = isEnglish(context)
            val stale = tile.optBoolean("value_stale", false)

            // Refs ending in ".online" keep their value even when stale, so an offline state
            // remains visible; other stale or null values show "no current data".
            if (mdmValue == null || mdmValue == JSONObject.NULL || (stale && !tile.optString("source_ref", "").endsWith(".online"))) {
                return if (english) "No current data" else "Keine aktuellen Daten"
            }

            // Only the two German status words are translated. Any other value is passed through
            // unchanged.
            val displayValue = when (mdmValue.toString()) {
                "Verbunden" -> if (english) "Connected" else "Verbunden"
                "Unbekannt" -> if (english) "Unknown" else "Unbekannt"
                else -> mdmValue.toString()
            }

            // The value is capped at 32 characters; the tile's unit, already capped at 16, is
            // appended after a space when present.
            return "${displayValue.take(32)}${if (unit.isNotBlank()) " $unit" else ""}"
        }

        // Home Assistant path. A missing status, an unavailable entity, or a state of unknown,
        // unavailable or empty each returns a placeholder before any formatting.
        val ref = tile.optString("source_ref")
        val status = statuses[ref] ?: return "Wert ausstehend"
        if (!status.optBoolean("available", false)) return "Nicht verfügbar"
        val state = status.optString("state", "unknown")
        if (state in setOf("unknown", "unavailable", "")) return "Nicht verfügbar"

        // Binary sensors with a clean on/off state get a label. A server-provided auto_label wins
        // unless state_mode is manual; otherwise a German label is chosen from device_class, with
        // "Aktiv"/"Inaktiv" as the fallback.
        if (ref.startsWith("binary_sensor.") && state in setOf("on", "off")) {
            val on = state == "on"
            val manual = tile.optString("state_mode", "auto") == "manual"
            val autoLabel = status.optString("auto_label", "").take(100)
            if (!manual && autoLabel.isNotBlank()) return autoLabel

            val autoState = when (status.optString("device_class", "")) {
                "moisture" -> if (on) "Wasser erkannt" else "Trocken"
                "motion" -> if (on) "Bewegung erkannt" else "Keine Bewegung"
                "occupancy" -> if (on) "Belegt" else "Frei"
                "presence" -> if (on) "Anwesend" else "Abwesend"
                "door", "garage_door", "opening" -> if (on) "Geöffnet" else "Geschlossen"
                "window" -> if (on) "Geöffnet" else "Geschlossen"
                "lock" -> if (on) "Entriegelt" else "Verriegelt"
                "smoke" -> if (on) "Rauch erkannt" else "Kein Rauch"
                "safety" -> if (on) "Sicherheitswarnung" else "Keine Sicherheitswarnung"
                "battery" -> if (on) "Akku niedrig" else "Akku OK"
                "connectivity" -> if (on) "Verbunden" else "Nicht verbunden"
                "running" -> if (on) "Läuft" else "Aus"
                "problem" -> if (on) "Störung" else "OK"
                else -> if (on) "Aktiv" else "Inaktiv"
            }
            // Custom on/off labels apply only in manual mode and are capped at 40 characters; a
            // blank custom label falls back to the device_class label.
            val customLabel = tile.optString(if (on) "on_label" else "off_label", "")
            return if (manual && customLabel.isNotBlank()) customLabel.take(40) else autoState
        }

        // Brightness is converted from the 0..255 scale to a rounded percent, e.g. 128 gives
        // 128*100/255 + 0.5 = 50.7, shown as "Ein · 50 %". A missing or out-of-range brightness
        // shows just "Ein"; other light states fall through to the raw state text below.
        if (tile.optString("kind") == "light") {
            if (state == "off") return "Aus"
            if (state == "on") {
                val b = status.optInt("brightness", -1)
                return if (b in 0..255) "Ein · ${((b * 100f) / 255f + 0.5f).toInt()} %" else "Ein"
            }
        }

        // The tile's own unit takes precedence; the status unit is used only when the tile has
        // none.
        if (unit.isBlank()) unit = status.optString("unit", "").take(16)
        return "${state.take(32)}${if (unit.isBlank()) "" else " $unit"}"
    }

    /**
     * Turns the flat tile list into card entries. At most 20 groups with 50 ids each are read, and
     * a tile already claimed by an earlier group is not added again. Each group card takes the
     * position of its first member in tile order. Example: tiles A, B, C with group G = [C, A]
     * gives [G, B]; C is dropped because G was already emitted at A.
     */
    private fun groupEntries(board: JSONObject, tiles: List<JSONObject>): List<CardEntry> {
        val byId = tiles.associateBy { it.optString("id") }
        val grouped = mutableMapOf<String, CardEntry>()
        val groups = board.optJSONArray("groups") ?: JSONArray()
        for (i in 0 until minOf(groups.length(), 20)) {
            val group = groups.optJSONObject(i) ?: continue
            val members = mutableListOf<JSONObject>()
            val ids = group.optJSONArray("tile_ids") ?: continue
            for (j in 0 until minOf(ids.length(), 50)) {
                val id = ids.optString(j)
                // Ids that match no tile are ignored, and a tile already in grouped stays with its
                // first group.
                if (!grouped.containsKey(id)) byId[id]?.let { members += it }
            }
            // A group whose ids matched no unclaimed tile produces no card at all.
            if (members.isEmpty()) continue
            val entry = CardEntry(null, group, members)
            // Every member maps to the same CardEntry instance, which is what lets emittedGroups
            // detect the repeat below.
            members.forEach { grouped[it.optString("id")] = entry }
        }
        // Tracks group entries that have already been output; single-tile entries bypass this set,
        // so they are always kept.
        val emittedGroups = HashSet<CardEntry>()
        return tiles.mapNotNull { tile ->
            val entry = grouped[tile.optString("id")] ?: CardEntry(tile, null)
            if (entry.group != null && !emittedGroups.add(entry)) null else entry
        }
    }

    /**
     * Entry point that returns a vertical root holding the tile grid. viewportWidthPx of 0 means
     * "use the screen width". runningN8nTiles holds the ids of workflow tiles currently running,
     * which are drawn disabled. The callbacks receive either an entity ref, the group JSON or a
     * tile id.
     */
    fun render(
        context: Context,
        board: JSONObject,
        statuses: Map<String, JSONObject>,
        onToggleEntity: (String) -> Unit,
        onOpenEntity: (String) -> Unit,
        onToggleGroup: (JSONObject) -> Unit,
        onOpenGroup: (JSONObject) -> Unit,
        onRunN8n: (String) -> Unit,
        runningN8nTiles: Set<String> = emptySet(),
        viewportWidthPx: Int = 0,
    ): View {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 6), dp(context, 3), dp(context, 6), dp(context, 6))
        }

        // At most the first 50 entries of "tiles" are read, and non-object entries are skipped.
        val tiles = mutableListOf<JSONObject>()
        val arr = board.optJSONArray("tiles")
        if (arr != null) {
            for (i in 0 until minOf(arr.length(), 50)) arr.optJSONObject(i)?.let(tiles::add)
        }
        val entries = groupEntries(board, tiles)
        // With no cards, a single explanatory text is shown; its wording depends on whether a
        // Checkmk status filter other than "all" is active.
        if (entries.isEmpty()) {
            root.addView(text(
                context,
                if (board.optString("checkmk_status_filter", "all") != "all") {
                    "Aktuell keine Checkmk-Werte für diesen Statusfilter."
                } else {
                    "Keine für dieses Tablet freigegebenen Dashboard-Kacheln."
                },
                13f,
                MUTED,
                maxLines = 3,
            ))
            return root
        }

        // When no viewport width is given, the width is derived from screenWidthDp converted back
        // to pixels.
        val rawWidth = if (viewportWidthPx > 0) viewportWidthPx else {
            (context.resources.configuration.screenWidthDp * context.resources.displayMetrics.density).toInt()
        }
        // 12 dp is subtracted for the root's 6 dp side paddings. Example: 1080 px at density 2.625
        // is 411 dp, which gives 399 dp; the width is never taken below 240 dp.
        val viewportWidthDp = (rawWidth / context.resources.displayMetrics.density).toInt() - 12
        val safeViewportWidthDp = viewportWidthDp.coerceAtLeast(240)
        // Room climate cards span 4 cells, so at least 2 layout columns are requested when one is
        // present, even with a single entry.
        val hasWideClimate = entries.any { it.tile?.optString("kind") == "room_climate" }
        val requestedColumns = if (hasWideClimate) maxOf(entries.size, 2) else entries.size
        val layoutMode = SmartTilesLayoutPolicy.columns(
            safeViewportWidthDp, requestedColumns, entries.any { it.tile?.optString("size", "auto") == "mini" },
        )
        // Each layout column is split into two grid cells, so "mini" tiles can take a single
        // half-width cell.
        val columns = layoutMode * 2
        val spacingDp = 8
        // Example: 399 dp with 4 cells and 8 dp gaps gives (399 - 24) / 4 = 93 dp per cell, with
        // integer division; the width is never below 1.
        val cellWidth = ((safeViewportWidthDp - (columns - 1) * spacingDp) / columns).coerceAtLeast(1)
        // The shorter 112 dp base row is used only when every entry is a compact tile; group
        // entries have no tile, so any group rules it out.
        val compactContent = entries.all { it.tile?.optString("size", "auto") == "compact" }
        val compactRowHeight = if (compactContent) 112 else 146
        // Grid cells already taken, as (row, column) pairs, filled by the first-fit placement
        // below.
        val occupied = HashSet<Pair<Int, Int>>()
        // Everything needed to add a card to the GridLayout once the row heights are known: its
        // cell position, spans, exact width and minimum height.
        data class Placement(
            val view: View,
            val row: Int,
            val col: Int,
            val rowSpan: Int,
            val colSpan: Int,
            val widthDp: Int,
            val requiredHeightDp: Int,
        )
        val placements = mutableListOf<Placement>()

        for (entry in entries) {
            val tile = entry.tile
            // Group entries have no tile and are laid out as "small".
            val size = tile?.optString("size", "auto") ?: "small"
            val isWide = tile?.optString("kind") == "room_climate"
            // Kuma overviews take the full grid width. Other sizes map to 1, 2 or 4 cells, unknown
            // sizes take 4 for climate and 2 otherwise, and nothing is wider than the grid.
            val span = if (tile?.optString("kind") == "kuma_overview") {
                columns
            } else (when (size) {
                "mini" -> 1; "compact" -> 2; "small" -> 2; "medium" -> 4; "large" -> 4
                else -> if (isWide) 4 else 2
            }).coerceAtMost(columns)
            // Local countdown and stopwatch tiles are never narrower than 2 cells, but still no
            // wider than the grid.
            val finalSpan = if (tile?.optString("source") == "local" && tile.optString("kind") in setOf("countdown", "stopwatch")) {
                maxOf(2, span).coerceAtMost(columns)
            } else {
                span
            }
            // Only Kuma overviews and "large" tiles take two rows.
            val finalRowSpan = if (tile?.optString("kind") == "kuma_overview" || size == "large") 2 else 1

            // First free slot, scanning rows top-down and columns left-to-right.
            row@ for (row in generateSequence(0) { it + 1 }) for (col in 0..(columns - finalSpan)) {
                // finalSpan never exceeds columns, so a row below all occupied cells always fits
                // and the unbounded row sequence ends.
                if ((row until row + finalRowSpan).any { r ->
                    (col until col + finalSpan).any { c -> occupied.contains(Pair(r, c)) }
                }) continue
                // The cells are reserved before the card is built, so later entries flow around
                // this one.
                for (r in row until row + finalRowSpan) for (c in col until col + finalSpan) occupied.add(Pair(r, c))
                // Builder precedence: group, then local source, then Kuma overview, then room
                // climate, then generic tile. The last fallback, an empty View, can only occur for
                // a tile-less entry without a group.
                val card = if (entry.group != null) {
                    groupCard(context, entry.group, entry.members, statuses, onToggleGroup, onOpenGroup)
                } else if (tile?.optString("source") == "local") {
                    WaltroneLocalTiles.card(context, tile)
                } else if (tile?.optString("kind") == "kuma_overview") {
                    kumaOverviewCard(context, tile)
                } else if (tile != null && isWide) {
                    climateCard(context, tile, statuses)
                } else if (tile != null) {
                    tileCard(context, tile, statuses, onToggleEntity, onOpenEntity, onRunN8n, runningN8nTiles)
                } else View(context)

                // The width includes the gaps the card spans across, e.g. 2 cells of 93 dp give
                // 93*2 + 8 = 194 dp.
                val widthDp = cellWidth * finalSpan + (finalSpan - 1) * spacingDp
                // The exact width with unconstrained height yields the card's natural content
                // height, which can exceed the base row height.
                card.measure(
                    View.MeasureSpec.makeMeasureSpec(dp(context, widthDp), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                )
                val requiredInset = 3
                // Pixels are converted back to dp, rounded up, plus a 3 dp margin, e.g. 400 px at
                // density 2.625 is 152.4, giving 153 + 3 = 156 dp.
                val fitHeight = Math.ceil(card.measuredHeight.toDouble() / context.resources.displayMetrics.density).toInt() + requiredInset
                // Compact tiles always ask for 112 dp. Otherwise the base is the row height times
                // the rows plus inner gaps, e.g. a large tile on 146 dp rows asks for 146*2 + 8 =
                // 300 dp.
                val baseHeight = if (size == "compact") 112 else compactRowHeight * finalRowSpan + (finalRowSpan - 1) * spacingDp
                placements += Placement(card, row, col, finalRowSpan, finalSpan, widthDp, maxOf(baseHeight, fitHeight))
                // Leaves both the column loop and the endless row sequence once the entry is
                // placed.
                break@row
            }
        }

        // The row count is one past the lowest occupied row, and 0 when nothing was placed.
        val totalRows = placements.maxOfOrNull { it.row + it.rowSpan } ?: 0
        // Each placement reports its start row, row span and required dp height; the returned list
        // holds one height per row and is indexed by row when the cards are added.
        val rowHeights = SmartTilesLayoutPolicy.fitRowHeights(
            totalRows,
            compactRowHeight,
            spacingDp,
            placements.map {
                SmartTilesLayoutPolicy.RowRequirement(it.row, it.rowSpan, it.requiredHeightDp)
            },
        )
        // The column count must match the cell count used in placement; ALIGN_BOUNDS with default
        // margins off means only the explicit margins set below create gaps.
        val gridLayout = GridLayout(context).apply {
            this.columnCount = columns
            orientation = GridLayout.HORIZONTAL
            alignmentMode = GridLayout.ALIGN_BOUNDS
            useDefaultMargins = false
        }
        for (placed in placements) {
            // A multi-row card gets the sum of its row heights plus the gaps between them, so it
            // lines up with neighbours occupying those rows.
            val rowHeight = rowHeights.subList(placed.row, placed.row + placed.rowSpan).sum() + (placed.rowSpan - 1) * spacingDp
            gridLayout.addView(placed.view,
                GridLayout.LayoutParams(
                    GridLayout.spec(placed.row, placed.rowSpan),
                    GridLayout.spec(placed.col, placed.colSpan),
                ).apply {
                    width = dp(context, placed.widthDp)
                    height = dp(context, rowHeight)
                    // Only cards that end before the last cell get a right gap, keeping the total
                    // width at cells plus gaps; every card gets a bottom gap.
                    rightMargin = if (placed.col + placed.colSpan < columns) dp(context, spacingDp) else 0
                    bottomMargin = dp(context, spacingDp)
                })
        }
        root.addView(gridLayout, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))

        // Debug builds only: button that opens the icon gallery.
        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            root.addView(
                Button(context).apply {
                    text = "◫ 100 Symbole testen / Icon gallery"
                    isAllCaps = false
                    setOnClickListener { WaltroneIconCatalog.showGallery(context) }
                },
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(context, 10) })
        }

        return root
    }


    /**
     * Returns the light's real RGB color only when it is available and on, in a color mode from
     * the listed set, with no active effect, and with three in-range channels; every other case
     * returns null so callers use a default.
     */
    private fun statusColor(status: JSONObject?): Int? {
        if (status == null || !status.optBoolean("available", false) || status.optString("state", "unknown") != "on") return null
        val mode = status.optString("color_mode", "")
        val effect = status.optString("effect", "")
        if (mode !in setOf("hs", "xy", "rgb", "rgbw", "rgbww") || (effect.isNotBlank() && effect !in setOf("none", "off"))) return null
        val rgb = status.optJSONArray("rgb_color") ?: return null
        if (rgb.length() != 3) return null
        val r = rgb.optInt(0, -1); val g = rgb.optInt(1, -1); val b = rgb.optInt(2, -1)
        if (r !in 0..255 || g !in 0..255 || b !in 0..255) return null
        return Color.rgb(r, g, b)
    }


    /**
     * On lights use their reported color, or 0xFFF4B640 if none; off, unavailable or unknown
     * states use the same grey.
     */
    private fun lampStateColor(status: JSONObject?): Int = when {
        status == null || !status.optBoolean("available", false) -> 0xFF9AA3B3.toInt()
        status.optString("state", "unknown") == "off" -> 0xFF9AA3B3.toInt()
        status.optString("state", "unknown") == "on" -> statusColor(status) ?: 0xFFF4B640.toInt()
        else -> 0xFF9AA3B3.toInt()
    }

    /**
     * An on light gets its state color blended 21% over white as background; off and unavailable
     * lights get fixed light fills.
     */
    private fun lampBackground(status: JSONObject?): Int = when {
        status == null || !status.optBoolean("available", false) -> SOFT
        status.optString("state", "unknown") == "off" -> 0xFFF2F4F7.toInt()
        status.optString("state", "unknown") == "on" -> blend(lampStateColor(status), ratio = 0.21f)
        else -> SOFT
    }

    /**
     * The border is tinted only for an available light that is on, with a stronger 68% mix than
     * the background.
     */
    private fun lampBorder(status: JSONObject?): Int = when {
        status == null || status.optString("state") != "on" || !status.optBoolean("available", false) -> BORDER
        else -> blend(lampStateColor(status), ratio = 0.68f)
    }

    /**
     * Lightbulb icon tinted with lampStateColor, so an unknown status shows the neutral grey.
     */
    private fun bulb(context: Context, status: JSONObject?, sizeDp: Int): ImageView = ImageView(context).apply {
        setImageResource(WaltroneIconCatalog.resource("lightbulb")); setColorFilter(lampStateColor(status)); scaleType = ImageView.ScaleType.FIT_CENTER
        layoutParams = LinearLayout.LayoutParams(dp(context, sizeDp), dp(context, sizeDp))
        contentDescription = "Lampe"
    }

    /**
     * Group strips show three small bulbs for a spread of members; single strips show one large
     * bulb for the first entry.
     */
    private fun bulbStrip(context: Context, data: List<JSONObject?>, group: Boolean): View = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; background = roundedDrawable(0xFFF7F4FA.toInt(), 0xFFF7F4FA.toInt(), dp(context, 9), 0)
        setPadding(dp(context, 3), dp(context, 2), dp(context, 3), dp(context, 2))
        if (group) {
            // The indices are size*i/3, e.g. 5 members give indices 0, 1 and 3, and 1 member shows
            // index 0 three times. An empty list asks for index -1, which getOrNull turns into
            // null, so all three bulbs are grey.
            for (i in 0 until 3) addView(bulb(context, data.getOrNull(if (data.isEmpty()) -1 else minOf(data.size * i / 3, data.size - 1)), 15))
        } else addView(bulb(context, data.firstOrNull(), 28))
    }

    /**
     * Summarizes a light group from the member statuses looked up by source_ref. A member counts
     * as known only if it is available and on or off.
     */
    private fun groupValue(members: List<JSONObject>, statuses: Map<String, JSONObject>): String {
        val values = members.map { statuses[it.optString("source_ref")] }
        val known = values.count { it != null && it.optBoolean("available", false) && it.optString("state", "unknown") in setOf("on", "off") }
        val on = values.count { it != null && it.optBoolean("available", false) && it.optString("state") == "on" }
        // Any unknown member reports the on-count with an "incomplete" note, rather than an all-on
        // or all-off summary.
        if (known < members.size) return "$on/${members.size} ein · Status unvollständig"
        if (on == 0) return "Alle aus"
        if (on != members.size) return "$on/${members.size} ein"
        // A percent is shown only when every member reports a brightness in 0..255 and they differ
        // by at most 13, e.g. 100 and 110 average 105, giving 105*100/255 + 0.5 = 41.7, shown as
        // "41 %".
        val brightness = values.mapNotNull { it?.optInt("brightness", -1)?.takeIf { value -> value in 0..255 } }
        if (brightness.size == members.size) {
            val minB = brightness.minOrNull()!!; val maxB = brightness.maxOrNull()!!
            if (maxB - minB <= 13) return "Alle ein · ${((brightness.average() * 100f) / 255f + 0.5f).toInt()} %"
        }
        return "Alle ein"
    }

    /**
     * Builds the light group card. The card colors depend on whether all members are known and on
     * with matching colors, and tapping is enabled only for qualifying Home Assistant light
     * groups.
     */
    private fun groupCard(context: Context, group: JSONObject, members: List<JSONObject>, statuses: Map<String, JSONObject>, onToggleGroup: (JSONObject) -> Unit, onOpenGroup: (JSONObject) -> Unit): View {
        val values = members.map { statuses[it.optString("source_ref")] }
        val known = values.all { it != null && it.optBoolean("available", false) && it.optString("state", "unknown") in setOf("on", "off") }
        val allOn = known && values.all { it?.optString("state") == "on" }
        val colors = values.mapNotNull(::statusColor)
        // A shared tint is used when all members are on and every member's RGB is within 18 per
        // channel of the first. All-on groups with no reported colors use the default on color. A
        // mix of colored and uncolored members gets no tint.
        val commonColor = if (allOn && colors.size == members.size && colors.isNotEmpty() && colors.all { Math.abs(Color.red(it)-Color.red(colors.first()))<=18 && Math.abs(Color.green(it)-Color.green(colors.first()))<=18 && Math.abs(Color.blue(it)-Color.blue(colors.first()))<=18 }) colors.first() else if (allOn && colors.isEmpty()) 0xFFF4B640.toInt() else null
        // Without a shared tint, an all-off known group gets the light off fill, and any mixed or
        // unknown group stays white.
        val bg = if (commonColor != null) blend(commonColor, ratio = 0.21f) else if (known) if (values.all { it?.optString("state") == "off" }) 0xFFF2F4F7.toInt() else Color.WHITE else Color.WHITE
        val border = if (commonColor != null) blend(commonColor, ratio = 0.68f) else BORDER
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(context, 9), dp(context, 8), dp(context, 9), dp(context, 8))
            background = roundedDrawable(bg, border, dp(context, 14))
            addView(bulbStrip(context, values, true), LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(context, 35)).apply { bottomMargin = dp(context, 6) })
            val gname = group.optString("name", "Lampengruppe")
            addView(text(context, gname.take(64), 12f, INK, true, 2), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(text(context, "${members.size} Lampen · Gruppe", 9f, MUTED, maxLines = 1))
            addView(View(context), LinearLayout.LayoutParams(1, 0, 1f))
            val value = groupValue(members, statuses)
            addView(text(context, value, 12.5f, INK, true, 2), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Controls need the group flag, at least two members, and every member being a Home
            // Assistant light; otherwise the card has no click handlers.
            val enabled = group.optBoolean("controls_enabled", false)
                && members.size >= 2
                && members.all { it.optString("source") == "ha" && it.optString("kind") == "light" }
            if (enabled) {
                isClickable = true
                isFocusable = true
                setOnClickListener { onToggleGroup(group) }
                setOnLongClickListener {
                    onOpenGroup(group)
                    true
                }
            }
            contentDescription = "Gruppe $gname, ${members.size} Lampen, $value" +
                (if (enabled) ", kurz tippen zum gemeinsamen Schalten, lange drücken für Gruppenfarben und Helligkeit" else ", keine Gruppensteuerung aktiviert")
        }
    }


    /**
     * Shows one decimal with a German comma, e.g. state "21.456" gives "21,5 °C". The status unit
     * overrides the expected one and is capped at 8 characters. Missing, non-numeric or non-finite
     * states show "–".
     */
    private fun climateValue(status: JSONObject?, expectedUnit: String): String {
        if (status == null || !status.optBoolean("available", false)) return "–"
        val raw = status.optString("state", "unknown").trim()
        if (raw in setOf("unknown", "unavailable", "")) return "–"
        val number = raw.toDoubleOrNull()?.takeIf { it.isFinite() } ?: return "–"
        val unit = status.optString("unit", expectedUnit).take(8)
        return String.format(Locale.GERMANY, "%.1f", number) + " " + unit
    }

    /**
     * Two-column card with temperature from source_ref and humidity from secondary_ref; either
     * status may be missing, which yields "–" for that value.
     */
    private fun climateCard(
        context: Context,
        tile: JSONObject,
        statuses: Map<String, JSONObject>,
    ): View {
        val temperature = statuses[tile.optString("source_ref")]
        val humidity = statuses[tile.optString("secondary_ref")]
        val temperatureValue = climateValue(temperature, "°C")
        val humidityValue = climateValue(humidity, "%")
        val shape = tile.optString("shape", "rounded")
        // The corner radius follows the tile's shape option, with the same dp values used by
        // tileCard.
        val radius = dp(context, when (shape) {
            "square" -> 5
            "pill" -> 28
            else -> 14
        })
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12))
            background = roundedDrawable(Color.WHITE, BORDER, radius)
            val name = tile.optString("name", "Raumklima")
            addView(text(context, name.take(64), 14f, INK, true, 2))
            addView(text(context, "RAUMKLIMA · HOME ASSISTANT", 9f, MUTED, maxLines = 1))
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            row.addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(WaltroneIconCatalog.icon(context, "thermometer", 0xFFE59B64.toInt(), 17))
                    addView(text(context, "  Temperatur", 11f, MUTED, maxLines = 1))
                })
                addView(text(context, temperatureValue, 21f, INK, true, 1))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(WaltroneIconCatalog.icon(context, "droplets", 0xFF5AA8DC.toInt(), 17))
                    addView(text(context, "  Luftfeuchte", 11f, MUTED, maxLines = 1))
                })
                addView(text(context, humidityValue, 21f, INK, true, 1))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // A weighted empty view takes the spare height, so the value row sits at the bottom of
            // the fixed-height grid cell.
            addView(View(context), LinearLayout.LayoutParams(1, 0, 1f))
            addView(row, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ))
            contentDescription = "${tile.optString("name", "Raumklima")}, Temperatur $temperatureValue, Luftfeuchtigkeit $humidityValue"
        }
    }

    /**
     * Renders a Kuma monitor list either as per-monitor bars or as a summary with a stacked
     * proportion bar and a compact list. Only the monitors array embedded in the tile is read, not
     * the statuses map.
     */
    private fun kumaOverviewCard(context: Context, tile: JSONObject): View {
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12))
            background = roundedDrawable(Color.WHITE, BORDER, dp(context, 14))
        }
        val name = tile.optString("name", "Serverübersicht")
        card.addView(text(context, name, 17f, INK, true, 2))

        val monitors = tile.optJSONArray("monitors") ?: JSONArray()
        if (monitors.length() == 0) {
            card.addView(text(context, "Keine aktuellen Kuma-Monitorwerte verfügbar", 12f, MUTED, maxLines = 2))
            return card
        }
        val items = mutableListOf<JSONObject>()
        // At most 100 monitors are read, and non-object entries are skipped.
        for (index in 0 until minOf(monitors.length(), 100)) monitors.optJSONObject(index)?.let(items::add)

        // Bars mode returns early with its own scroll list and shows no summary counts.
        if (tile.optString("kuma_view", "overview") == "bars") {
            card.addView(text(context, "Aktueller Status · keine historischen Uptime-Daten", 11f, MUTED, maxLines = 2))
            val group = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
            items.forEach { item ->
                val state = item.optString("state", "unknown")
                val color = when (state) {
                    "up" -> 0xFF16844A.toInt()
                    "down" -> 0xFFCF3E44.toInt()
                    "pending", "maintenance" -> 0xFFD18A21.toInt()
                    else -> 0xFF808A98.toInt()
                }
                group.addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(0, dp(context, 5), 0, dp(context, 5))
                    addView(LinearLayout(context).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        addView(text(context, item.optString("name", "Monitor"), 12f, INK, maxLines = 2), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                        addView(text(context, item.optString("display", "Unbekannt"), 11f, color, true, 2))
                    })
                    // The grey track is filled entirely by the state color, so each bar shows the
                    // current state only.
                    addView(LinearLayout(context).apply {
                        setBackgroundColor(0xFFE6EBF2.toInt())
                        minimumHeight = dp(context, 9)
                        addView(View(context).apply { setBackgroundColor(color) }, LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            dp(context, 9),
                        ))
                    }, LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        dp(context, 9),
                    ).apply { topMargin = dp(context, 4) })
                })
            }
            // Height 0 with weight 1 makes the scroll area take the card's remaining height, so
            // long monitor lists scroll inside the fixed grid cell.
            card.addView(ScrollView(context).apply {
                isVerticalScrollBarEnabled = true
                addView(group)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            return card
        }

        // Every state other than up or down, including unknown, counts as "other".
        val up = items.count { it.optString("state") == "up" }
        val down = items.count { it.optString("state") == "down" }
        val other = items.size - up - down
        card.addView(text(context, "$up online  ·  $other Prüfung/Wartung  ·  $down offline", 12f, MUTED, maxLines = 2))
        val bar = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            minimumHeight = dp(context, 12)
        }
        // Segment widths use the counts as layout weights, e.g. 6 up, 1 other and 3 down give 60%,
        // 10% and 30%; empty categories add no segment.
        listOf(up to 0xFF16844A.toInt(), other to 0xFFD18A21.toInt(), down to 0xFFCF3E44.toInt()).forEach { (count, color) ->
            if (count > 0) bar.addView(View(context).apply { setBackgroundColor(color) }, LinearLayout.LayoutParams(
                0,
                dp(context, 12),
                count.toFloat(),
            ))
        }
        card.addView(bar, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dp(context, 12),
        ).apply { topMargin = dp(context, 9); bottomMargin = dp(context, 8) })

        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        items.forEach { item ->
            val state = item.optString("state", "unknown")
            val color = when (state) {
                "up" -> 0xFF16844A.toInt()
                "down" -> 0xFFCF3E44.toInt()
                else -> 0xFFD18A21.toInt()
            }
            list.addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(text(context, item.optString("name", "Monitor"), 11f, INK, maxLines = 2), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(View(context).apply {
                    background = roundedDrawable(color, color, dp(context, 3), 0)
                }, LinearLayout.LayoutParams(dp(context, 28), dp(context, 7)).apply { leftMargin = dp(context, 6); rightMargin = dp(context, 6) })
                addView(text(context, item.optString("display", "Unbekannt"), 11f, color, true, 2))
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(context, 27),
            ))
        }
        card.addView(ScrollView(context).apply {
            isFillViewport = false
            isVerticalScrollBarEnabled = true
            addView(list)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        return card
    }

    /**
     * Health rating for plain MDM tiles only: wifi, online, battery and storage refs.
     * Monitor-flagged tiles and other refs return null, so tileCard uses its other color rules.
     */
    private fun mdmHealth(tile: JSONObject): Pair<Int, String>? {
        if (tile.optString("source") != "mdm" || tile.optBoolean("checkmk_monitor") || tile.optBoolean("kuma_monitor")
            || tile.optBoolean("n8n_monitor") || tile.optBoolean("node_red_monitor")) return null
        val ref = tile.optString("source_ref", "")
        val stale = tile.optBoolean("value_stale", true)
        // value_stale defaults to true here, and only ".online" refs are still rated when stale.
        if (stale && !ref.endsWith(".online")) return Pair(0xFF8D98A9.toInt(), "unknown")
        val raw = if (tile.isNull("value")) {
            null
        } else {
            tile.opt("value")
        } ?: return Pair(0xFF8D98A9.toInt(), "unknown")

        val value = raw.toString().lowercase()
        // Wifi and online texts are compared in lower case, so both German and English states
        // match.
        if (ref.endsWith(".wifi")) {
            return when (value) {
                "verbunden", "connected" -> Pair(0xFF16844A.toInt(), "ok")
                "nicht verbunden", "disconnected", "not connected", "getrennt" -> Pair(0xFFCF3E44.toInt(), "critical")
                else -> Pair(0xFF8D98A9.toInt(), "unknown")
            }
        }
        if (ref.endsWith(".online")) {
            return when (value) {
                "online" -> Pair(0xFF16844A.toInt(), "ok")
                "offline" -> Pair(0xFFCF3E44.toInt(), "critical")
                else -> Pair(0xFF8D98A9.toInt(), "unknown")
            }
        }
        // Any ref containing "battery" or "storage" is read as a percent: 15 gives warning, 10 or
        // less critical, and values outside 0..100 or non-numbers unknown.
        if (ref.contains("battery") || ref.contains("storage")) {
            val percentage = raw.toString().toDoubleOrNull() ?: return Pair(0xFF8D98A9.toInt(), "unknown")
            if (percentage !in 0.0..100.0) return Pair(0xFF8D98A9.toInt(), "unknown")
            return if (percentage <= 10) Pair(0xFFCF3E44.toInt(), "critical") else if (percentage <= 20) Pair(0xFFD18A21.toInt(), "warning") else Pair(0xFF16844A.toInt(), "ok")
        }
        return null
    }

    /**
     * Builds the generic tile. Colors come from the first matching source (MDM health, Checkmk,
     * Kuma, Home Assistant light), then icon, title, source label, device line, value, workflow
     * lines and Checkmk staleness are stacked, and finally the tap handlers and accessibility text
     * are set.
     */
    private fun tileCard(
        context: Context,
        tile: JSONObject,
        statuses: Map<String, JSONObject>,
        onToggleEntity: (String) -> Unit,
        onOpenEntity: (String) -> Unit,
        onRunN8n: (String) -> Unit,
        runningN8nTiles: Set<String>,
    ): View {
        val status = statuses[tile.optString("source_ref")]
        val ha = tile.optString("source") == "ha"
        val haLight = ha && tile.optString("kind") == "light"
        var accentColor = accent(tile.optString("accent", "#7546D8"))

        val kuma = tile.optBoolean("kuma_monitor", false) || tile.optString("source") == "uptime-kuma"
        val checkmk = tile.optBoolean("checkmk_monitor", false)
        val n8n = tile.optBoolean("n8n_monitor", false)
        val nodeRed = tile.optBoolean("node_red_monitor", false)
        val mdmHealth = mdmHealth(tile)
        // A down host beats staleness, and staleness (default true) beats checkmk_state, so a
        // stale service never shows its old ok or critical color.
        val monitorColor = when {
            tile.optString("checkmk_host_state", "") == "down" -> 0xFFCF3E44.toInt()
            tile.optBoolean("value_stale", true) -> 0xFF8D98A9.toInt()
            else -> when (tile.optString("checkmk_state", "unknown")) {
                "ok", "up" -> 0xFF16844A.toInt(); "warn" -> 0xFFD18A21.toInt(); "crit", "down" -> 0xFFCF3E44.toInt(); else -> 0xFF8D98A9.toInt()
            }
        }
        val kumaColor = when (tile.optString("kuma_state", "unknown")) {
            "up" -> 0xFF16844A.toInt(); "down" -> 0xFFCF3E44.toInt(); else -> 0xFFD18A21.toInt()
        }
        // Background and border follow the same precedence; a light tint of the health color for
        // MDM tiles, 10% for monitors, and lamp colors for Home Assistant lights.
        val bg = mdmHealth?.let { blend(it.first, ratio = 0.07f) }
            ?: if (checkmk) blend(monitorColor, ratio = 0.10f) else if (kuma) blend(kumaColor, ratio = 0.10f) else if (haLight) lampBackground(status) else Color.WHITE
        val border = mdmHealth?.first ?: if (checkmk) monitorColor else if (kuma) kumaColor else if (haLight) lampBorder(status) else BORDER
        val shape = tile.optString("shape", "rounded")
        val radius = dp(context, when (shape) { "square" -> 5; "pill" -> 28; else -> 14 })
        val mini = tile.optString("size", "auto") == "mini"

        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, if (mini) 4 else 9), dp(context, 8), dp(context, if (mini) 4 else 9), dp(context, 8))
            background = roundedDrawable(bg, border, radius)
        }

        // Only Home Assistant binary sensors with an available on/off status get state-dependent
        // icons.
        val binaryController = tile.optString("source") == "ha" &&
            tile.optString("source_ref", "").startsWith("binary_sensor.")
        val state = status?.optString("state", "") ?: ""
        val controllable = binaryController && status != null &&
            status.optBoolean("available", false) && state in setOf("on", "off")
        val autoIcons = when (status?.optString("device_class", "")) {
            "moisture" -> Pair("droplets", "shield-check")
            "motion" -> Pair("activity", "shield-check")
            "safety", "tamper" -> Pair("shield-alert", "shield-check")
            "problem" -> Pair("triangle-alert", "shield-check")
            "opening", "garage_door", "door" -> Pair("door-open", "door-closed")
            "window" -> Pair("panels-top-left", "panels-top-left")
            "lock" -> Pair("unlock", "lock")
            "smoke" -> Pair("alarm-smoke", "shield-check")
            "battery" -> Pair("battery-low", "battery")
            "connectivity" -> Pair("wifi", "wifi")
            else -> Pair("activity", "activity")
        }
        val firmwareOn = status?.optString("auto_on_icon", "")?.takeIf { it.isNotBlank() }
        val firmwareOff = status?.optString("auto_off_icon", "")?.takeIf { it.isNotBlank() }
        // Server-provided icons replace the device_class pair only when both the on and off icons
        // are given.
        val resolvedAutoIcons = if (firmwareOn != null && firmwareOff != null) firmwareOn to firmwareOff else autoIcons
        // Manual mode uses the tile's own on/off icon when set. Otherwise binary sensors use the
        // automatic pair, and all other tiles use "icon", falling back to "lightbulb".
        val iconName = when {
            controllable && tile.optString("state_mode", "auto") == "manual" ->
                tile.optString(if (state == "on") "on_icon" else "off_icon", "").ifBlank {
                    if (state == "on") resolvedAutoIcons.first else resolvedAutoIcons.second
                }
            controllable -> if (state == "on") resolvedAutoIcons.first else resolvedAutoIcons.second
            else -> tile.optString("icon", "lightbulb").ifBlank { "lightbulb" }
        }

        val active = status != null && status.optBoolean("available", false) && status.optString("state") == "on"
        // Workflow tiles are greyed unless marked active. Otherwise the order matches the
        // background colors, and Home Assistant switches or actions that are off turn grey.
        accentColor = when {
            nodeRed -> if (tile.optBoolean("node_red_active", false)) accentColor else 0xFF9AA3AE.toInt()
            n8n -> if (tile.optBoolean("n8n_active", false)) accentColor else 0xFF9AA3AE.toInt()
            mdmHealth != null -> mdmHealth.first
            checkmk -> monitorColor
            kuma -> kumaColor
            haLight -> lampStateColor(status)
            ha && tile.optString("kind") in setOf("switch", "action") && status != null && status.optBoolean("available", false) && status.optString("state") == "off" -> 0xFF8D98A9.toInt()
            else -> accentColor
        }
        val iconView = WaltroneIconCatalog.icon(context, iconName, accentColor, if (mini) 23 else 31)
        // Only lights that are available and on get a tinted square behind the icon.
        if (haLight && active) iconView.background = roundedDrawable(blend(accentColor, ratio = 0.16f), blend(accentColor, ratio = 0.16f), dp(context, 9), 0)
        card.addView(iconView, LinearLayout.LayoutParams(dp(context, if (mini) 29 else 36), dp(context, if (mini) 29 else 36)).apply { bottomMargin = dp(context, 5) })

        val title = tile.optString("name", "Kachel")
        card.addView(text(context, title.take(64), if (mini) 10f else 12f, INK, true, if (checkmk) 3 else 2), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The label shown under the title; any source not matched here is labeled as the MDM.
        val source = when {
            nodeRed -> "Node-RED"
            n8n -> "n8n"
            checkmk -> "Checkmk"
            kuma -> "Uptime Kuma"
            tile.optString("source") == "ha" -> "Home Assistant"
            else -> "WALTRONE MDM"
        }
        if (!mini) card.addView(text(context, source, 9f, MUTED, maxLines = 1))

        val deviceSummary = if (tile.optString("source") == "mdm") mdmOrigin(context, tile) else ""
        if (deviceSummary.isNotBlank()) {
            card.addView(
                text(context, deviceSummary, if (mini) 9f else 10.5f, INK, true, if (mini) 2 else 3),
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = dp(context, 3) },
            )
        }

        // A weighted spacer pushes the value block to the bottom of the card.
        card.addView(View(context), LinearLayout.LayoutParams(1, 0, 1f))
        val displayValue = value(context, tile, statuses)
        // The health line is colored with the health color and only appears for tiles rated by
        // mdmHealth.
        if (mdmHealth != null) {
            val healthText = when (mdmHealth.second) {
                "ok" -> if (isEnglish(context)) "● Normal" else "● Normal"
                "warning" -> if (isEnglish(context)) "● Warning" else "● Warnung"
                "critical" -> if (isEnglish(context)) "● Critical" else "● Kritisch"
                else -> if (isEnglish(context)) "● Unknown / outdated" else "● Unbekannt / veraltet"
            }
            card.addView(
                text(
                    context,
                    healthText,
                    if (mini) 9f else 10f,
                    mdmHealth.first,
                    true,
                    2,
                ),
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = dp(context, 4) },
            )
        }
        card.addView(text(context, displayValue, if (mini) 12f else if (checkmk) 17f else 12.5f, INK, true, if (checkmk) 4 else 2), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The same runningN8nTiles set marks both n8n and Node-RED tiles as running, matched by
        // tile id.
        val nodeRedRunning = nodeRed && runningN8nTiles.contains(tile.optString("id"))
        val n8nRunning = n8n && runningN8nTiles.contains(tile.optString("id"))
        if (n8n || nodeRed) {
            val message = tile.optString("n8n_last_message", "").take(100)
            val lastValue = tile.optString("n8n_last_value", "").take(48)
            if (message.isNotBlank()) card.addView(text(
                context,
                "Letzter Lauf: $message${if (lastValue.isBlank()) "" else " · $lastValue"}",
                if (mini) 9f else 11f,
                if (tile.optBoolean("n8n_last_ok", false)) 0xFF158451.toInt() else 0xFFCF3E44.toInt(),
                maxLines = 3,
            ))
            if (tile.optBoolean("n8n_action_enabled", false) || tile.optBoolean("node_red_action_enabled", false)) card.addView(
                text(
                    context,
                    if (n8nRunning || nodeRedRunning) "⏳ Wird ausgeführt …" else "▶ Antippen zum Starten",
                    if (mini) 9f else 10.5f,
                    if (n8nRunning || nodeRedRunning) 0xFF64748B.toInt() else PURPLE,
                    true,
                    2,
                ),
            )
        }
        val detail = if (checkmk) tile.optString("detail_display", "").take(180) else ""
        if (detail.isNotBlank()) card.addView(text(context, detail, if (mini) 9.5f else 11.5f, 0xFF64748B.toInt(), maxLines = 5), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Staleness lines are shown only for stale Checkmk tiles; a down host turns the line
        // red-toned and changes the wording.
        if (checkmk && tile.optBoolean("value_stale", true)) {
            val hostDown = tile.optString("checkmk_host_state", "") == "down"
            val hasLastValue = checkmkHasLastValue(tile)
            card.addView(
                text(
                    context,
                    when {
                        hostDown && hasLastValue -> "Server DOWN · Veraltet"
                        hostDown -> "Server DOWN · Kein Vorwert"
                        hasLastValue -> "Veraltet · Keine aktuellen Daten"
                        else -> "Keine aktuelle Messung"
                    },
                    if (mini) 8f else 10f,
                    if (hostDown) 0xFFCF3E44.toInt() else 0xFF64748B.toInt(),
                    true,
                    2,
                ),
            )
            // The timestamp is shown only when a last value counts as present, is capped at 25
            // characters, and is made readable by replacing "T" with a space and "+00:00" with "
            // UTC".
            val updatedAt = if (hasLastValue && !tile.isNull("value_updated_at")) {
                tile.optString("value_updated_at", "").take(25)
            } else {
                ""
            }
            if (updatedAt.isNotBlank() && updatedAt != "null") {
                card.addView(
                    text(
                        context,
                        "Zuletzt geprüft: ${updatedAt.replace('T', ' ').replace("+00:00", " UTC")}",
                        if (mini) 7f else 9f,
                        0xFF64748B.toInt(),
                        maxLines = 3,
                    ),
                )
            }
        }

        val sourceRef = tile.optString("source_ref", "")
        // Toggling requires a Home Assistant light or switch whose ref matches the strict "light."
        // or "switch." pattern with a lowercase id of up to 150 characters.
        val tappable = tile.optString("source") == "ha" && tile.optString("kind") in setOf("light", "switch") &&
            Regex("^(?:light|switch)\\.[a-z0-9_]{1,150}$").matches(sourceRef)
        if ((n8n && tile.optBoolean("n8n_action_enabled", false)) || (nodeRed && tile.optBoolean("node_red_action_enabled", false))) {
            val n8nTileId = tile.optString("id", "")
            // Workflow taps are wired only for tile ids of exactly 32 lowercase hex characters;
            // other ids get no listener.
            if (Regex("^[0-9a-f]{32}$").matches(n8nTileId)) {
                val runningNow = n8nRunning || nodeRedRunning
                card.isClickable = !runningNow
                card.isFocusable = !runningNow
                card.isEnabled = !runningNow
                // A running workflow card is disabled and faded, with no new listener, so it
                // cannot be started twice from this view.
                if (runningNow) card.alpha = 0.78f else card.setOnClickListener { onRunN8n(tile.optString("id")) }
            }
        }
        // The long-click handler returns true, so a long press opens the details without also
        // firing the toggle.
        if (tappable) {
            card.isClickable = true; card.isFocusable = true
            card.setOnClickListener { onToggleEntity(sourceRef) }
            card.setOnLongClickListener { onOpenEntity(sourceRef); true }
        }
        // The spoken description mirrors the visible lines and appends the stale, toggle and
        // workflow hints under the same conditions that show them.
        card.contentDescription = "$title${if (deviceSummary.isBlank()) "" else ", $deviceSummary"}, $displayValue${if (detail.isBlank()) "" else ", $detail"}${if (checkmk && tile.optBoolean("value_stale", true)) { if (checkmkHasLastValue(tile)) ", veralteter Wert" else ", noch keine gespeicherte Messung" } else ""}${if (tappable) ", kurz tippen zum Schalten, lange drücken für Details" else ""}${if (nodeRedRunning) ", Workflow wird ausgeführt" else if (n8nRunning) ", Workflow wird ausgeführt" else if (!tile.optBoolean("n8n_action_enabled", false) && !tile.optBoolean("node_red_action_enabled", false)) "" else ", tippen um Workflow nach Bestätigung zu starten"}"
        return card
    }
}
