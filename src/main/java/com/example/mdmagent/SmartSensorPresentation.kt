package com.example.mdmagent

import java.text.NumberFormat
import java.util.Locale

object SmartSensorPresentation {
    private val kindLabels = mapOf(
        "temperature" to "Temperatur",
        "humidity" to "Luftfeuchte",
        "illuminance" to "Beleuchtungsstärke",
        "motion" to "Bewegung",
        "occupancy" to "Anwesenheit",
        "battery" to "Batterie",
        "power" to "Leistung",
        "energy" to "Energie",
        "pressure" to "",
        "voltage" to "Spannung",
        "current" to "Stromstärke",
        "door" to "Türkontakt",
        "window" to "Fensterkontakt",
        "moisture" to "Feuchtigkeit",
        "opening" to "Öffnung",
        "smoke" to "Rauchmelder",
        "connectivity" to "Verbindung"
    )

    private val aliases = mapOf(
        "temperature" to listOf("temperatur", "temperature", "temp"),
        "humidity" to listOf("luftfeuchte", "luftfeuchtigkeit", "humidity", "feuchtigkeit"),
        "illuminance" to listOf("beleuchtungsstärke", "beleuchtungsstaerke", "helligkeit", "illuminance", "", "lichtstärke", "lichtstaerke"),
        "motion" to listOf("bewegung", "motion"),
        "occupancy" to listOf("anwesenheit", "occupancy"),
        "battery" to listOf("battery", "batterie", ""),
        "power" to listOf("power", "leistung"),
        "energy" to listOf("energie", "energy", "verbrauch"),
        "pressure" to listOf("pressure", "", "druck"),
        "voltage" to listOf("spannung", "voltage"),
        "current" to listOf("current", "stromstärke", "stromstaerke"),
        "door" to listOf("", "tuer", "door", "kontakt"),
        "window" to listOf("fenster", "window"),
        "smoke" to listOf("rauch", "smoke"),
        "moisture" to listOf("wasser", "water", "moisture"),
        "opening" to listOf("öffnung", "oeffnung", "opening")
    )

    private val locationDictionary = mapOf(
        "aussen" to "Außen", "ausen" to "Außen", "" to "", "sued" to "",
        "" to "", "west" to "West", "nord" to "Nord", "flur" to "Flur", "" to ""
    )

    fun describe(
        entityId: String,
        domain: String,
        haName: String,
        deviceClass: String,
        haIcon: String,
        unit: String,
        state: String
    ): SmartSensorTileInfo {
        val slug = entityId.substringAfter('.', entityId)
        val normalizedDeviceClass = deviceClass.lowercase(Locale.ROOT)
        val normalizedIcon = haIcon.lowercase(Locale.ROOT)
        val kind = inferKind(domain, normalizedDeviceClass, normalizedIcon, unit, slug)
        val typeLabel = kindLabels[kind] ?: if (domain == "binary_sensor") "Zustand" else "Messwert"
        val typeAliases = (aliases[kind].orEmpty() + typeLabel.lowercase(Locale.GERMAN)).distinct()
        val sourceName = haName.trim().take(160)
        val sourceNameIsBareType = sourceName.isBlank() || sourceName.equals(entityId, ignoreCase = true) || typeAliases.any { sourceName.equals(it, ignoreCase = true) }
        val strippedSlug = stripSuffix(slug, typeAliases)
        val locationWords = strippedSlug
            .split(*charArrayOf())
            .filter { it.isNotBlank() }
            .joinToString(" ") { locationDictionary[it.lowercase(Locale.ROOT)] ?: it.replaceFirstChar { ch -> ch.titlecase(Locale.GERMAN) } }
        val cleanFriendlyName = when {
            sourceNameIsBareType -> ""
            else -> typeAliases.firstOrNull { sourceName.endsWith(" $it", ignoreCase = true) }
                ?.let { sourceName.dropLast(it.length + 1).trim() }
                ?: sourceName
        }
        val displayName = cleanFriendlyName.ifBlank { locationWords }.ifBlank { sourceName }.ifBlank { entityId }.take(48)
        val cleanUnit = unit.trim().take(24)
        val cleanState = state.trim().take(100)
        val displayState = when {
            domain == "binary_sensor" -> when (cleanState.lowercase(Locale.ROOT)) {
                "" -> when (kind) {
                    "door", "window", "opening" -> "Offen"
                    "motion", "occupancy" -> "Erkannt"
                    "moisture" -> "Alarm"
                    "smoke" -> "Alarm"
                    "battery" -> "Akku niedrig"
                    "connectivity" -> "Verbunden"
                    else -> "Aktiv"
                }
                "off" -> when (kind) {
                    "door", "window", "opening" -> "Geschlossen"
                    "motion", "occupancy" -> "Keine Bewegung"
                    "moisture" -> "Kein Alarm"
                    "smoke" -> "Kein Alarm"
                    "battery" -> ""
                    "connectivity" -> "Nicht verbunden"
                    else -> "Inaktiv"
                }
                "unknown" -> "Unbekannt"
                "unavailable" -> "Nicht verfügbar"
                else -> cleanState
            }
            cleanState in setOf("unknown", "unavailable", "") -> when (cleanState) {
                "unavailable" -> "Nicht verfügbar"
                "unknown" -> "Unbekannt"
                else -> "Unbekannt"
            }
            else -> listOf(formatNumber(cleanState), cleanUnit.takeIf { it.isNotBlank() }).filterNotNull().joinToString(" ")
        }
        val safeKind = when (kind) {
            "temperature", "humidity", "illuminance", "motion", "battery", "power", "energy" -> kind
            "occupancy" -> "motion"
            "voltage", "current", "pressure" -> "energy"
            else -> "info"
        }
        val detail = typeLabel + "" + displayState
        return SmartSensorTileInfo(entityId, displayName, typeLabel, detail, safeKind)
    }

    // Removes the longest matching type suffix (umlaut-folded or plain) from the slug.
    private fun stripSuffix(slug: String, suffixes: List<String>): String {
        var value = slug
        for (suffix in suffixes.sortedByDescending { it.length }) {
            val token = suffix.lowercase(Locale.GERMAN).replace(' ', '_').replace('ä', 'a').replace('ö', 'o').replace('ü', 'u').replace('ß', 's')
            for (candidate in listOf(token, suffix.lowercase(Locale.GERMAN).replace(' ', '_'))) {
                if (slug.lowercase(Locale.ROOT).endsWith("_$candidate")) { value = slug.dropLast(candidate.length + 1); break }
            }
            if (value != slug) break
        }
        return value
    }

    private fun inferKind(domain: String, deviceClass: String, icon: String, unit: String, slug: String): String {
        if (deviceClass in kindLabels) return deviceClass
        if (deviceClass.isNotBlank()) return ""
        val iconKind = mapOf(
            "mdi:motion-sensor" to "motion", "" to "motion",
            "mdi:water-percent" to "humidity", "mdi:brightness-5" to "illuminance",
            "mdi:weather-sunny" to "illuminance", "mdi:lightbulb-on" to "illuminance",
            "mdi:thermometer" to "temperature", "mdi:flash" to "power", "mdi:battery" to "battery"
        )
        iconKind[icon]?.let { return it }
        val normalizedUnit = unit.lowercase(Locale.ROOT)
        when (normalizedUnit) {
            "°c", "°f", "k" -> return "temperature"
            "lx" -> return "illuminance"
            "w", "kw", "mw" -> return "power"
            "wh", "kwh", "mwh" -> return "energy"
            "v", "mv" -> return "voltage"
            "a", "ma" -> return "current"
            "hpa", "mbar", "pa" -> return "pressure"
        }
        if (normalizedUnit == "%" && slug.contains("feucht", ignoreCase = true)) return "humidity"
        val slugTerm = slug.substringAfterLast('_').lowercase(Locale.ROOT)
        aliases.entries.firstOrNull { slugTerm in it.value }?.key?.let { return it }
        return if (domain == "binary_sensor" && slug.contains("bewegung", ignoreCase = true)) "motion" else ""
    }

    private fun formatNumber(state: String): String {
        if (!state.matches(Regex(""))) return state
        val parts = state.split(*charArrayOf())
        val whole = parts[0].toLongOrNull() ?: return state
        val formatted = NumberFormat.getIntegerInstance(Locale.GERMANY).format(whole)
        return if (parts.size == 2) "$formatted,${parts[1]}" else formatted
    }
}
