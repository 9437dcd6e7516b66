/*
 * Prepares plain-text files for a kiosk preview: it maps file extensions to a format name, cuts
 * text to a line limit, adds right-aligned line numbers, and parses CSV into a bounded grid of
 * cells. parseCsv handles quoted cells, doubled quotes and CRLF line ends.
 */
package com.example.mdmagent

/** Kleine, risikoarme Text-/Tabellenvorschau fuer Kiosk. */
object KioskDocumentText {
    const val MAX_LINES = 3500
    const val MAX_BYTES = 512 * 1024
    private val extensions = setOf("txt", "log", "md", "csv", "json", "xml", "yaml", "yml", "ini", "cfg")

    /**
     * With no dot, substringAfterLast gives "", which is not in the set, so the result is null;
     * "Data.YML" gives "yaml".
     */
    fun formatForName(name: String): String? =
        name.substringAfterLast('.', "").lowercase().takeIf { it in extensions }?.let {
            when (it) {
                "md" -> "markdown"
                "yaml", "yml" -> "yaml"
                "ini", "cfg" -> "ini"
                "log" -> "text"
                "txt" -> "text"
                else -> it
            }
        }

    fun cappedLines(text: String): Pair<String, Boolean> {
        // The leading BOM is dropped, and one extra line is read only to detect truncation without
        // scanning the rest.
        val lines = text.removePrefix("\uFEFF").lineSequence().take(MAX_LINES + 1).toList()
        val truncated = lines.size > MAX_LINES
        return lines.take(MAX_LINES).joinToString("\n") to truncated
    }

    fun withLineNumbers(text: String): String {
        val lines = text.lines()
        val width = lines.size.toString().length.coerceAtLeast(2)
        return lines.mapIndexed { index, line -> (index + 1).toString().padStart(width, ' ') + "  " + line }.joinToString("\n")
    }

    fun parseCsv(text: String, maxRows: Int = 120, maxColumns: Int = 24): List<List<String>> {
        val firstLine = text.substringBefore('\n')
        // The separator occurring most often in the first line wins; ties keep the earlier candidate.
        val separator = listOf(';', ',', '\t').maxBy { firstLine.count { ch -> ch == it } }
        val rows = mutableListOf<List<String>>()
        val row = mutableListOf<String>()
        val cell = StringBuilder()
        var quoted = false
        fun pushCell() {
            // Cells past maxColumns are dropped and each cell keeps at most 400 characters.
            if (row.size < maxColumns) row += cell.toString().take(400)
            cell.setLength(0)
        }
        fun pushRow() {
            pushCell(); rows += row.toList(); row.clear()
        }
        var i = 0
        while (i < text.length && rows.size < maxRows) {
            val ch = text[i]
            when {
                // Inside quotes, "" stands for one literal quote; the second quote is skipped.
                ch == '"' && quoted && i + 1 < text.length && text[i + 1] == '"' -> {
                    if (cell.length < 400) cell.append('"')
                    i++
                }
                ch == '"' -> quoted = !quoted
                ch == separator && !quoted -> pushCell()
                (ch == '\n' || ch == '\r') && !quoted -> {
                    pushRow()
                    // A CRLF pair ends a single row rather than two.
                    if (ch == '\r' && i + 1 < text.length && text[i + 1] == '\n') i++
                }
                else -> if (cell.length < 400) cell.append(ch)
            }
            i++
        }
        // This flushes a final row when there is no trailing line break; empty text yields an
        // empty list.
        if (rows.size < maxRows && (cell.isNotEmpty() || row.isNotEmpty())) pushRow()
        return rows
    }
}
