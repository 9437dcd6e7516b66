/*
 * Shows a checked list of MediaStore download entries full screen, one at a time, as a zoomable
 * image, a rendered PDF page, an audio or video player, or a read-only text, table or highlighted
 * code view. onCreate checks the intent extras, builds every view once and calls display(), which
 * picks a display method by kind. Each display method hides the views the other kinds use, so all
 * viewers share one FrameLayout with one visible. step() moves through items, or through PDF pages
 * when kind is pdf, and redisplays. Text files load on a worker thread whose result is applied
 * only while documentGeneration is unchanged, and bitmaps, the PdfRenderer and its descriptor are
 * released in setBitmap and onDestroy.
 */
package com.example.mdmagent

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.ScrollView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import java.io.ByteArrayOutputStream
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Kiosk-fester Bild-, PDF-, Audio-/Video- und Nur-Anzeige-Dokumentbetrachter für Inhalte aus dem
 * MediaStore-Download-Bereich.
 */
class KioskMediaViewerActivity : Activity() {

    /**
     * Intent extra keys: URIs and names are parallel string lists that must have equal length,
     * kind selects one of five viewers, and index picks the first item shown.
     */
    companion object {
        const val EXTRA_NAMES = "waltrone_media_names"
        const val EXTRA_URIS = "waltrone_media_uris"
        const val EXTRA_KIND = "waltrone_media_kind"
        const val EXTRA_INDEX = "waltrone_media_index"
    }

    /**
     * URI/name pairs after validation; each URI lies under the MediaStore Downloads content URI
     * and each name has at most 220 characters.
     */
    private var items: List<Pair<Uri, String>> = emptyList()
    /**
     * Index into items of the shown entry; it stays within items.indices because onCreate clamps
     * it and step rejects targets outside.
     */
    private var current = 0
    /**
     * One of image, pdf, audio, video or text for the whole session; every item is shown with the
     * same viewer.
     */
    private var kind = "image"
    private lateinit var title: TextView
    private lateinit var counter: TextView
    private lateinit var picture: KioskZoomImageView
    private lateinit var media: VideoView
    private lateinit var documentScroll: ScrollView
    private lateinit var documentText: TextView
    private lateinit var csvScroll: ScrollView
    private lateinit var csvTable: TableLayout
    private lateinit var mediaContainer: FrameLayout
    private lateinit var prev: Button
    private lateinit var next: Button
    /**
     * Descriptor and renderer for the PDF opened on first display; they stay open across page
     * steps and are closed only in onDestroy.
     */
    private var descriptor: ParcelFileDescriptor? = null
    private var pdf: PdfRenderer? = null
    /**
     * Zero-based page in pdf; step keeps it inside 0 until pageCount.
     */
    private var pageNo = 0
    /**
     * Tracks the screen orientation from the configuration and the orientation button, and sets
     * that button's label.
     */
    private var landscape = false
    private var rotationLocked = true
    private lateinit var orientationButton: Button
    private lateinit var lockButton: Button
    /**
     * Text size in sp for the text viewer, changed by the zoom buttons within 10 to 28 and reset
     * to 14 by FIT.
     */
    private var documentFontSize = 14f
    /**
     * Raised by every display method and by onDestroy; a document load compares the value it
     * captured and drops its result once this has moved on.
     */
    private var documentGeneration = 0
    /**
     * Bitmap currently set on picture, kept so setBitmap and onDestroy can recycle it.
     */
    private var activeBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An unknown kind ends the activity before any view exists; the isInitialized checks in
        // onPause and onDestroy cover this early finish.
        kind = intent.getStringExtra(EXTRA_KIND) ?: "image"
        if (kind !in listOf("image", "pdf", "audio", "video", "text")) {
            finish(); return
        }
        val uris = intent.getStringArrayListExtra(EXTRA_URIS) ?: arrayListOf()
        val names = intent.getStringArrayListExtra(EXTRA_NAMES) ?: arrayListOf()
        // Rejects an empty list, mismatched list sizes or more than 150 entries.
        if (uris.isEmpty() || uris.size != names.size || uris.size > 150) { finish(); return }
        val expectedPrefix = MediaStore.Downloads.EXTERNAL_CONTENT_URI.toString() + "/"
        // Filtering and then comparing sizes makes a single URI outside the Downloads collection
        // reject the whole list rather than be skipped. Example: 3 URIs with one from another
        // collection give 2 items, so the activity finishes.
        items = uris.indices
            .filter { uris[it].startsWith(expectedPrefix) }
            .map { Uri.parse(uris[it]) to names[it].take(220) }
        if (items.size != uris.size) { finish(); return }
        // A missing or out-of-range start index is clamped: 7 with 3 items becomes 2, and -1
        // becomes 0.
        current = intent.getIntExtra(EXTRA_INDEX, 0).coerceIn(0, items.lastIndex)
        landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

        // Full screen plus immersive sticky flags hide the status and navigation bars; a swipe
        // shows them only briefly.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.rgb(15, 20, 32))
            setPadding(dp(6), dp(4), dp(6), dp(7))
        }
        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            title = TextView(this@KioskMediaViewerActivity).apply {
                setTextColor(Color.WHITE); textSize = 14f; maxLines = 1
                ellipsize = TextUtils.TruncateAt.MIDDLE; setPadding(dp(8), dp(4), dp(8), dp(4))
            }
            // Zero width with weight 1 gives the title all space the close button leaves; long
            // names are shortened in the middle.
            addView(title, LinearLayout.LayoutParams(0, dp(48), 1f))
            addView(button("✕ Schließen", "Bildbetrachter schließen") { finish() }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)
            ))
        })
        picture = KioskZoomImageView(this).apply { setBackgroundColor(Color.BLACK) }
        // Picture, player, text scroll and CSV scroll are stacked at full size in this container;
        // the display methods toggle their visibility.
        mediaContainer = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(picture, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            ))
            media = VideoView(this@KioskMediaViewerActivity).apply {
                visibility = View.GONE
                // Returning true marks playback errors as handled after the toast, so the player
                // adds no error dialog of its own.
                setOnErrorListener { _, _, _ ->
                    Toast.makeText(
                        this@KioskMediaViewerActivity,
                        "Medienformat nicht abspielbar",
                        Toast.LENGTH_LONG
                    ).show()
                    true
                }
            }
            addView(media, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            ))
            documentText = TextView(this@KioskMediaViewerActivity).apply {
                setTextColor(Color.rgb(235, 241, 254))
                textSize = documentFontSize
                typeface = Typeface.MONOSPACE
                setTextIsSelectable(true)
                setPadding(dp(14), dp(12), dp(14), dp(20))
            }
            documentScroll = ScrollView(this@KioskMediaViewerActivity).apply {
                visibility = View.GONE
                setBackgroundColor(Color.rgb(21, 28, 44))
                // Nesting in a HorizontalScrollView lets long lines run past the screen width and
                // scroll sideways.
                addView(HorizontalScrollView(this@KioskMediaViewerActivity).apply {
                    isFillViewport = true
                    addView(documentText)
                })
            }
            addView(documentScroll, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
            csvTable = TableLayout(this@KioskMediaViewerActivity).apply { isStretchAllColumns = false }
            csvScroll = ScrollView(this@KioskMediaViewerActivity).apply {
                visibility = View.GONE
                setBackgroundColor(Color.rgb(21, 28, 44))
                addView(HorizontalScrollView(this@KioskMediaViewerActivity).apply { addView(csvTable) })
            }
            addView(csvScroll, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
        }
        // Zero height with weight 1 gives the viewer area all height left over by the title,
        // counter and button rows.
        root.addView(mediaContainer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        counter = TextView(this).apply {
            setTextColor(Color.rgb(203, 213, 233)); textSize = 12f
            gravity = Gravity.CENTER_VERTICAL; setPadding(dp(9), dp(6), dp(8), dp(5))
        }
        root.addView(counter)
        // Each compact button gets an equal share of its row at 44 dp high.
        fun addCompact(row: LinearLayout, control: Button) {
            row.addView(control, LinearLayout.LayoutParams(0, dp(44), 1f))
        }
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(LinearLayout(this@KioskMediaViewerActivity).apply {
                gravity = Gravity.CENTER
                // prev and next are kept as fields so each display method can enable them only
                // where a previous or next file or page exists.
                prev = button("◀", "Vorherige Datei oder PDF-Seite") { step(-1) }
                next = button("▶", "Nächste Datei oder PDF-Seite") { step(1) }
                addCompact(this, prev); addCompact(this, next)
                // The image factors 2/3 and 1.5 are reciprocals; for audio and video this button
                // and + do nothing.
                addCompact(this, button("−", "Verkleinern") {
                    if (kind == "image" || kind == "pdf") picture.zoomBy(0.6666667f)
                    if (kind == "text") {
                        // Font size steps by 1 sp and stops at 10; the + button stops at 28.
                        documentFontSize = (documentFontSize - 1f).coerceAtLeast(10f)
                        documentText.textSize = documentFontSize
                    }
                })
                addCompact(this, button("+", "Vergrößern") {
                    if (kind == "image" || kind == "pdf") picture.zoomBy(1.5f)
                    if (kind == "text") {
                        documentFontSize = (documentFontSize + 1f).coerceAtMost(28f)
                        documentText.textSize = documentFontSize
                    }
                })
                // FIT restores the 14 sp default for text and otherwise resets the picture zoom,
                // even while the picture is hidden.
                addCompact(this, button("FIT", "An Bildschirm anpassen") {
                    if (kind == "text") {
                        documentFontSize = 14f; documentText.textSize = documentFontSize
                    } else {
                        picture.resetZoom()
                    }
                })
            })
            addView(LinearLayout(this@KioskMediaViewerActivity).apply {
                gravity = Gravity.CENTER
                addCompact(this, button("↶90°", "Bild links drehen") { picture.rotateBy(-90) })
                addCompact(this, button("↷90°", "Bild rechts drehen") { picture.rotateBy(90) })
                // Forces portrait or landscape explicitly, which replaces whatever orientation
                // request the lock button made; the zoom reset is posted to run later on the UI
                // thread.
                orientationButton = button("Quer", "Viewer manuell drehen") {
                    landscape = !landscape
                    requestedOrientation = if (landscape) {
                        ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    } else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    updateOrientationLabels()
                    picture.post { picture.resetZoom() }
                }
                addCompact(this, orientationButton)
                // Toggles between SCREEN_ORIENTATION_LOCKED, which holds the current orientation,
                // and UNSPECIFIED, which lets the system rotate the viewer.
                lockButton = button("🔒 Fest", "Automatische Bildschirmdrehung im Viewer sperren oder freigeben") {
                    rotationLocked = !rotationLocked
                    requestedOrientation = if (rotationLocked) {
                        ActivityInfo.SCREEN_ORIENTATION_LOCKED
                    } else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                    updateOrientationLabels()
                }
                addCompact(this, lockButton)
            })
        })
        updateOrientationLabels()
        setContentView(root)
        // Standardmäßig bleibt die aktuelle Ausrichtung gesperrt; der Knopf kann die Drehung freigeben.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        // display runs last because each display method writes to the view fields assigned above.
        display()
    }

    /**
     * Labels name the action: Hoch while in landscape, Quer while in portrait.
     */
    private fun updateOrientationLabels() {
        orientationButton.text = if (landscape) "Hoch" else "Quer"
        lockButton.text = if (rotationLocked) "🔒 Fest" else "🔓 Frei"
    }

    /**
     * Builds a compact button with an accessibility description; zero minimum width lets the row
     * weights decide the width, while height stays at least 48 dp.
     */
    private fun button(text: String, description: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text; contentDescription = description; textSize = 12f; minWidth = 0
        minimumWidth = 0; setPadding(dp(2), 0, dp(2), 0)
        minimumHeight = dp(48); setOnClickListener { onClick() }
    }

    /**
     * Moves by direction (-1 or +1) within PDF pages for kind pdf, otherwise within items; a
     * target outside the range returns without redrawing, so nothing wraps. Example: pageNo 0 of 5
     * with -1 gives -1, which is rejected.
     */
    private fun step(direction: Int) {
        if (kind == "pdf") {
            val renderer = pdf ?: return
            val target = pageNo + direction
            if (target !in 0 until renderer.pageCount) return
            pageNo = target
        } else {
            val target = current + direction
            if (target !in items.indices) return
            current = target
        }
        picture.rotateBy(0); display()
    }

    /**
     * Skips calls after finish or with no items; any exception from the synchronous display path
     * replaces the title with an error and shows its message as a toast, leaving other views as
     * the failing method left them.
     */
    private fun display() {
        if (isFinishing || items.isEmpty()) return
        try {
            when (kind) {
                "pdf" -> displayPdf()
                "text" -> displayDocument()
                "audio", "video" -> displayMedia()
                else -> displayImage()
            }
        } catch (e: Exception) {
            title.text = "Datei konnte nicht geöffnet werden"
            Toast.makeText(this, e.message ?: "Datei nicht lesbar", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The new bitmap is set on the view before the old one is recycled, so the view never holds a
     * recycled bitmap; the same bitmap passed twice is not recycled.
     */
    private fun setBitmap(bitmap: Bitmap) {
        picture.setImageBitmap(bitmap)
        val previous = activeBitmap
        activeBitmap = bitmap
        if (previous != bitmap) previous?.recycle()
        picture.post { picture.resetZoom() }
    }

    private fun displayMedia() {
        // Raising the generation discards any text load still running. A new MediaController is
        // built per item and anchored to the viewer area; playback starts and controls show for 3
        // seconds once the URI is prepared.
        documentGeneration++
        documentScroll.visibility = View.GONE
        csvScroll.visibility = View.GONE
        // Stops any earlier playback before the player gets the new URI.
        media.stopPlayback()
        picture.visibility = View.GONE; media.visibility = View.VISIBLE
        val (uri, name) = items[current]
        title.text = name
        counter.text = if (kind == "audio") "Audio · Wiedergabe/Pause über Player" else "Video · Wiedergabe/Pause über Player"
        prev.isEnabled = current > 0
        next.isEnabled = current < items.lastIndex
        val mediaControls = MediaController(this).apply { setAnchorView(mediaContainer) }
        media.setMediaController(mediaControls)
        media.setVideoURI(uri)
        media.setOnPreparedListener {
            media.start()
            mediaControls.show(3_000)
        }
    }

    private fun displayImage() {
        // Decodes in two passes, bounds first and then a subsampled decode, and discards any
        // pending text load through the generation bump.
        documentGeneration++
        documentScroll.visibility = View.GONE
        csvScroll.visibility = View.GONE
        media.stopPlayback()
        media.visibility = View.GONE; picture.visibility = View.VISIBLE
        val (uri, name) = items[current]
        // The first pass reads only dimensions; a stream that is not a decodable image leaves them
        // at zero or below and require throws, which display reports.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Bildformat nicht lesbar" }
        val divisor = maxOf(bounds.outWidth, bounds.outHeight)
        // Ceiling division of the longer edge by 2200 gives the sample size. Example: 5000 x 3000
        // gives (5000 + 2199) / 2200 = 3, while 2000 x 1500 gives 1 and decodes at full size.
        val sample = maxOf(1, (divisor + 2199) / 2200)
        // The stream is opened again because the bounds pass consumed the first one.
        val bitmap = contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: error("Bild konnte nicht dekodiert werden")
        setBitmap(bitmap)
        title.text = name
        counter.text = "${current + 1} / ${items.size} · Vergrößern mit zwei Fingern · Drehen unabhängig von Auto-Drehung"
        prev.isEnabled = current > 0; next.isEnabled = current < items.lastIndex
    }

    private fun displayPdf() {
        documentGeneration++
        documentScroll.visibility = View.GONE
        csvScroll.visibility = View.GONE
        media.stopPlayback()
        media.visibility = View.GONE; picture.visibility = View.VISIBLE
        // The renderer is created once, from the item at current on the first page shown; later
        // calls reuse it and only pageNo changes.
        if (pdf == null) {
            descriptor = contentResolver.openFileDescriptor(items[current].first, "r")
                ?: error("PDF-Datei nicht lesbar")
            pdf = PdfRenderer(descriptor!!)
        }
        val renderer = pdf ?: return
        // A PDF with no pages throws here instead of in openPage.
        require(renderer.pageCount > 0) { "PDF enthält keine Seiten" }
        val page = renderer.openPage(pageNo)
        // The page is closed in finally even when bitmap creation or rendering throws, since
        // PdfRenderer allows only one open page at a time.
        val bitmap = try {
            // Höchstens 2,25-fach und maximal 2100 px Kantenlänge, um den Arbeitsspeicher zu begrenzen.
            val scale = minOf(2.25f, 2100f / maxOf(page.width, page.height).coerceAtLeast(1))
            // Scale is the smaller of 2.25 and 2100 over the longer edge. Example: a 612 x 792
            // page gives 2100/792 ≈ 2.65, so 2.25 and 1377 x 1782 pixels; a 2000 x 3000 page gives
            // 0.7 and 1400 x 2100.
            Bitmap.createBitmap(
                (page.width * scale).toInt().coerceIn(1, 2100),
                (page.height * scale).toInt().coerceIn(1, 2100),
                Bitmap.Config.ARGB_8888
            ).apply { eraseColor(Color.WHITE); page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY) }
        } finally { page.close() }
        // The page is rendered onto a white-filled bitmap, so a page without its own background
        // shows white instead of transparent.
        setBitmap(bitmap)
        title.text = items[current].second
        counter.text = "Seite ${pageNo + 1} / ${renderer.pageCount} · Querformat und 90°-Drehung verfügbar"
        prev.isEnabled = pageNo > 0; next.isEnabled = pageNo < renderer.pageCount - 1
    }

    /**
     * Shows the text viewer at once with a loading message, then reads and formats the file on a
     * worker thread and hands the result to the UI thread.
     */
    private fun displayDocument() {
        media.stopPlayback()
        media.visibility = View.GONE
        picture.visibility = View.GONE
        documentScroll.visibility = View.VISIBLE
        csvScroll.visibility = View.GONE
        val (uri, name) = items[current]
        title.text = name
        val format = KioskDocumentText.formatForName(name)
        prev.isEnabled = current > 0
        next.isEnabled = current < items.lastIndex
        // The pre-increment both invalidates any older load and gives this one its token.
        val generation = ++documentGeneration
        // A name that formatForName maps to null gets a fixed message and no load.
        if (format == null) {
            documentText.text = "Für diese Dateiendung gibt es keine Textvorschau."
            counter.text = "Vorschau nicht verfügbar"
            return
        }
        counter.text = "Lese ${format.uppercase(Locale.ROOT)} · Nur ansehen"
        documentText.text = "Datei wird geladen …"
        Thread {
            try {
                // Vorschau liest höchstens 512 KiB
                var truncated = false
                val bytes = ByteArrayOutputStream()
                contentResolver.openInputStream(uri)?.use { input ->
                    val buffer = ByteArray(8 * 1024)
                    while (bytes.size() <= KioskDocumentText.MAX_BYTES) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        val remaining = KioskDocumentText.MAX_BYTES - bytes.size()
                        if (count > remaining) {
                            bytes.write(buffer, 0, remaining)
                            truncated = true
                            break
                        }
                        bytes.write(buffer, 0, count)
                    }
                } ?: error("Datei nicht lesbar")
                // Decoded as UTF-8; the second element of the returned pair is used below as a
                // further truncation flag.
                val prepared = KioskDocumentText.cappedLines(String(bytes.toByteArray(), Charsets.UTF_8))
                // JSON is pretty-printed here on the worker thread; other formats pass through.
                val text = if (format == "json") prettyJson(prepared.first) else prepared.first
                runOnUiThread {
                    // Drops the result if the activity is finishing or destroyed, or if another
                    // display or onDestroy has advanced documentGeneration since this load began.
                    if (isFinishing || isDestroyed || generation != documentGeneration) return@runOnUiThread
                    val truncatedBySize = truncated || prepared.second
                    // CSV swaps the text view for the table view; the table is built from the
                    // capped text, not from the pretty-printed value.
                    if (format == "csv") {
                        renderCsv(KioskDocumentText.parseCsv(prepared.first))
                        documentScroll.visibility = View.GONE
                        csvScroll.visibility = View.VISIBLE
                    } else {
                        documentScroll.visibility = View.VISIBLE
                        csvScroll.visibility = View.GONE
                        // JSON is highlighted on the pretty-printed text without line numbers.
                        // XML, INI and YAML get line numbers before highlighting, markdown gets
                        // spans, and every other format is shown as numbered plain text.
                        documentText.text = when (format) {
                            "json" -> highlightCode(text, "json")
                            "xml", "ini", "yaml" -> highlightCode(
                                KioskDocumentText.withLineNumbers(prepared.first), format
                            )
                            "markdown" -> markdownPreview(prepared.first)
                            else -> KioskDocumentText.withLineNumbers(prepared.first)
                        }
                        // Scrolls to the top so a new file starts at its first line.
                        documentScroll.scrollTo(0, 0)
                    }
                    counter.text = "${format.uppercase(Locale.ROOT)} · Nur ansehen · ${current + 1}/${items.size}" +
                        (if (format == "csv") " · Tabellenansicht (max. 120 Zeilen / 24 Spalten)" else "") +
                        (if (truncatedBySize) " · Vorschau begrenzt (512 KiB / 3500 Zeilen)" else "")
                }
            } catch (error: Exception) {
                // Read or decode failures show a fixed message, under the same generation check.
                runOnUiThread {
                    if (!isFinishing && !isDestroyed && generation == documentGeneration) {
                        documentText.text = "Datei konnte nicht gelesen werden."
                        counter.text = "Vorschau nicht verfügbar"
                    }
                }
            }
        }.start()
    }

    /**
     * Only input that starts with { or [ after trimming is reparsed and indented by two spaces;
     * anything else, and any parse failure, returns the input unchanged.
     */
    private fun prettyJson(value: String): String = try {
        val trimmed = value.trim()
        when {
            trimmed.startsWith("{") -> JSONObject(trimmed).toString(2)
            trimmed.startsWith("[") -> JSONArray(trimmed).toString(2)
            else -> value
        }
    } catch (e: Exception) {
        value
    }

    /** Kleine lokale Markdown-Vorschau: Überschriften, Aufzählungen, Fett und Code, nie HTML/JavaScript. */
    private fun markdownPreview(raw: String): CharSequence {
        // Each source line becomes one output line. Heading marks or a list marker are stripped
        // first, then bold and inline code spans are applied, and the whole line is styled when it
        // was a heading.
        val output = android.text.SpannableStringBuilder()
        // Group 1 is the bold delimiter, which must close with the same one; group 2 is the bold
        // text and group 3 is code text without backticks or newlines.
        val inlineRegex = Regex("(\\*\\*|__)(.+?)\\1|`([^`\\n]+)`")
        // Example: "## Hi **x**" becomes "Hi x" with x bold, and the whole line bold, 1.25 times
        // larger and tinted; a single # would give 1.6.
        raw.lines().forEach { sourceLine ->
            val heading = Regex("^(#{1,6})\\s+(.+)$").find(sourceLine)
            val bullet = Regex("^\\s*[-*+]\\s+(.+)$").find(sourceLine)
            val line = when {
                heading != null -> heading.groupValues[2]
                bullet != null -> "• " + bullet.groupValues[1]
                else -> sourceLine
            }
            val start = output.length
            var cursor = 0
            // At most 150 inline matches per line are styled, and text after the last one handled
            // is appended unstyled; cursor moves past each match so the text between matches is
            // copied once.
            inlineRegex.findAll(line).take(150).forEach { match ->
                output.append(line, cursor, match.range.first)
                // Group 2 can only be non-empty when the bold branch matched, since .+? needs at
                // least one character.
                val bold = match.groupValues[2].isNotEmpty()
                val value = if (bold) match.groupValues[2] else match.groupValues[3]
                val valueStart = output.length
                output.append(value)
                if (bold) {
                    output.setSpan(android.text.style.StyleSpan(Typeface.BOLD), valueStart, output.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                } else {
                    output.setSpan(android.text.style.TypefaceSpan("monospace"), valueStart, output.length, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                cursor = match.range.last + 1
            }
            output.append(line, cursor, line.length)
            val end = output.length
            output.append('\n')
            // end is taken before the newline so heading spans do not cover it; an empty heading
            // text skips styling.
            if (heading != null && end > start) {
                output.setSpan(android.text.style.StyleSpan(Typeface.BOLD), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                output.setSpan(
                    android.text.style.RelativeSizeSpan(if (heading.groupValues[1].length == 1) 1.6f else 1.25f),
                    start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                output.setSpan(ForegroundColorSpan(Color.rgb(190, 175, 255)), start, end, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return output
    }

    /**
     * Kleine, kompilierungsfreie Code-Markierung. Sie färbt nur bereits begrenzte Textansichten ein,
     * ohne Inhalte zu bewerten, auszuführen oder zu übertragen.
     */
    private fun highlightCode(raw: String, format: String): CharSequence {
        // Colors every match of a per-format pattern without changing the text: JSON keys with
        // their colon, XML tags up to 200 characters inside the brackets, YAML keys after an
        // optional line number, and otherwise bracketed INI section headers.
        val output = android.text.SpannableStringBuilder(raw)
        val highlightRegex = when (format) {
            "json" -> Regex("\"(?:\\\\.|[^\"\\\\])*\"\\s*:")
            "xml" -> Regex("</?[A-Za-z_:][^>\\n]{0,200}>")
            "yaml" -> Regex("(?m)^\\s*\\d*\\s+[A-Za-z_-][A-Za-z0-9_-]*\\s*:")
            else -> Regex("(?m)^\\s*\\d*\\s+\\[[^\\]\\r\\n]+\\]")
        }
        // At most 2000 matches are colored.
        highlightRegex.findAll(output).take(2_000).forEach { match ->
            output.setSpan(ForegroundColorSpan(Color.rgb(194, 170, 255)), match.range.first, match.range.last + 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return output
    }

    /**
     * Baut eine allgemein verständliche Tabellenansicht. Eine kurze Kopfzeile wird farblich
     * hervorgehoben, breite Spalten behalten die originale Reihenfolge und bleiben blätterbar.
     */
    private fun renderCsv(rows: List<List<String>>) {
        // Clears the previous table, then adds one row per parsed record. Row 0 is styled as the
        // header and later rows alternate two dark shades; cells are 96 to 320 dp wide, and each
        // row keeps its own cell count.
        csvTable.removeAllViews()
        rows.forEachIndexed { rowIndex, values ->
            csvTable.addView(TableRow(this).apply {
                values.forEach { value ->
                    addView(TextView(this@KioskMediaViewerActivity).apply {
                        text = value; textSize = 13f; typeface = Typeface.MONOSPACE
                        setTextColor(if (rowIndex == 0) Color.WHITE else Color.rgb(226, 234, 247))
                        setBackgroundColor(
                            if (rowIndex == 0) Color.rgb(75, 54, 137)
                            else if (rowIndex % 2 == 0) Color.rgb(28, 37, 54) else Color.rgb(21, 28, 44)
                        )
                        setPadding(dp(10), dp(8), dp(10), dp(8)); minWidth = dp(96); maxWidth = dp(320)
                        setTextIsSelectable(true)
                    })
                }
            })
        }
        // Scrolls to the top-left so a new table starts at its first row.
        csvScroll.scrollTo(0, 0)
    }

    /**
     * Runs for configuration changes this activity handles itself; it resyncs the landscape flag
     * and labels with the real orientation and refits the picture.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
        updateOrientationLabels()
        picture.post { picture.resetZoom() }
    }

    override fun onPause() {
        super.onPause()
        // The isInitialized check covers an activity that finished in onCreate before its views
        // were built.
        if (::media.isInitialized && media.isPlaying) media.pause()
    }

    override fun onDestroy() {
        // Raising the generation makes any text load still running discard its result. The image
        // view is cleared before the bitmap is recycled, and close failures are ignored so the
        // rest of the cleanup still runs.
        documentGeneration++
        if (::media.isInitialized) media.stopPlayback()
        if (::picture.isInitialized) picture.setImageDrawable(null)
        activeBitmap?.recycle()
        activeBitmap = null
        try { pdf?.close() } catch (e: Exception) {}
        try { descriptor?.close() } catch (e: Exception) {}
        super.onDestroy()
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel. Example: density 2.75 gives dp(6) = 6 *
     * 2.75 + 0.5 = 17.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
}
