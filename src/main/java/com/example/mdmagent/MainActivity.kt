/*
 * The kiosk's HOME activity, built in code. Before enrollment it asks for server and token (or an
 * enrollment QR code). Afterwards it shows the profile wallpaper, a header as the policy's show*
 * flags say, the launcher grid of allowed apps and web links, the action buttons (sync, close
 * apps, camera, info, admin) and, when the board has tiles, the smart-home page next to the
 * launcher page. The admin button asks for the admin PIN and opens the admin panel. Locks, update
 * maintenance and central notices take over the screen through their own activities.
 */
package com.example.mdmagent

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class MainActivity : Activity() {
    lateinit var kiosk: KioskManager
    lateinit var client: AgentClient
    val handler = Handler(Looper.getMainLooper())
    val smartControlExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /** Last message shown on the screen (enrollment errors, PIN refusals, action results). */
    var statusMessage = ""
        private set
    private var smartBoard: JSONObject? = null
    private var smartStatuses: Map<String, JSONObject> = emptyMap()
    private val runningWorkflows = mutableSetOf<String>()
    private var serverField: EditText? = null
    private var tokenField: EditText? = null
    private var clockText: TextView? = null
    private val clockTick = object : Runnable {
        override fun run() {
            clockText?.text = clockLabel()
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        kiosk = KioskManager(this)
        client = AgentClient(this)
        current = this
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        current = this
        kiosk.applyActivityState(this)
        if (showTakeoverScreen()) return
        render()
        refreshSmartEntities()
        handler.post(clockTick)
    }

    override fun onPause() {
        handler.removeCallbacks(clockTick)
        super.onPause()
    }

    override fun onDestroy() {
        if (current === this) current = null
        smartControlExecutor.shutdown()
        super.onDestroy()
    }

    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        if (intent.getBooleanExtra(EXTRA_DEPROVISION, false)) {
            intent.removeExtra(EXTRA_DEPROVISION)
            if (!kiosk.isAdminMode()) kiosk.grantMdmAdminMode()
            show(kiosk.enterDeprovisionedState(this).message)
        }
        val live = intent.getLongExtra(EXTRA_LIVE_APPROVAL, 0L)
        if (live > 0L) {
            intent.removeExtra(EXTRA_LIVE_APPROVAL)
            val kind = if (intent.getStringExtra(EXTRA_LIVE_KIND) == "screenshot") "ein Bildschirmfoto" else "die Fernsteuerung"
            AlertDialog.Builder(this).setTitle("Fernwartung")
                .setMessage("Der Administrator bittet um $kind dieses Geräts. Erlauben?")
                .setPositiveButton("Erlauben") { _, _ -> answerLive(live, RemoteLiveService.ACTION_APPROVE) }
                .setNegativeButton("Ablehnen") { _, _ -> answerLive(live, RemoteLiveService.ACTION_REFUSE) }
                .setCancelable(false).show()
        }
    }

    private fun answerLive(command: Long, action: String) {
        startService(Intent(this, RemoteLiveService::class.java).setAction(action).putExtra("live_cmd", command))
    }

    /** User lock, update maintenance and central notices each have a screen of their own. */
    private fun showTakeoverScreen(): Boolean = when {
        kiosk.isUserLockActive() -> kiosk.launchUserLock()
        kiosk.isUpdateMaintenanceActive() -> kiosk.launchUpdateMaintenanceScreen()
        else -> CentralNoticeStore.launchIfActive(this)
    }

    fun show(message: String) {
        statusMessage = message
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    private fun label(text: String, size: Float = 15f, color: Int = Color.WHITE) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(color)
        setShadowLayer(3f, 0f, 1f, Color.BLACK)
    }

    private fun button(text: String, onClick: () -> Unit) = Button(this).apply {
        this.text = text
        isAllCaps = false
        setOnClickListener { onClick() }
    }

    /** Rebuilds the whole screen from the stored state. */
    fun render() {
        val registered = client.isRegistered()
        val wallpaper = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        if (registered) kiosk.applyWallpaperImage(wallpaper) else kiosk.applySetupWallpaperImage(wallpaper)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(12))
        }
        if (registered) buildHome(content) else buildEnrollment(content)
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.rgb(15, 23, 42))
            addView(wallpaper, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(content, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        })
    }

    private fun buildEnrollment(content: LinearLayout) {
        content.addView(label("Gerät registrieren", 24f))
        val server = EditText(this).apply { hint = "Serveradresse"; setText(serverField?.text ?: client.server()); inputType = InputType.TYPE_TEXT_VARIATION_URI }
        val token = EditText(this).apply { hint = "Enrollment-Token"; setText(tokenField?.text ?: "") }
        serverField = server
        tokenField = token
        content.addView(server)
        content.addView(token)
        content.addView(button("Registrieren") { enroll(server.text.toString(), token.text.toString()) })
        content.addView(button("QR-Code scannen") {
            startActivityForResult(Intent(this, QrCaptureActivity::class.java).putExtra("waltrone_scan_label", "Enrollment-QR scannen"), REQUEST_QR)
        })
        if (statusMessage.isNotBlank()) content.addView(label(statusMessage, 14f, Color.rgb(254, 202, 202)))
    }

    fun enroll(server: String, token: String) {
        if (server.isBlank() || token.isBlank()) {
            show("Bitte Serveradresse und Enrollment-Token eingeben")
            render()
            return
        }
        smartControlExecutor.execute {
            val result = runCatching { client.enroll(server, token) }
            if (result.isSuccess) {
                SyncJobService.schedule(this)
                SyncJobService.scheduleImmediate(this)
            }
            runOnUiThread {
                show(result.fold({ "Registriert als $it" }, { "Registrierung fehlgeschlagen: ${it.message ?: it.javaClass.simpleName}" }))
                render()
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return
        if (requestCode != REQUEST_QR) return handleAdminResult(requestCode, data)
        val qr = runCatching { JSONObject(data?.getStringExtra(QrCaptureActivity.EXTRA_QR_CONTENTS).orEmpty()) }.getOrNull()
        if (qr == null) {
            show("QR-Code enthält keine Enrollment-Daten")
            return
        }
        enroll(qr.optString("server_url"), qr.optString("enrollment_token"))
    }

    private fun clockLabel(): String {
        val pattern = listOfNotNull(
            "EEE, dd.MM.yyyy".takeIf { kiosk.showHeaderDate() },
            (if (kiosk.showHeaderSeconds()) "HH:mm:ss" else "HH:mm").takeIf { kiosk.showHeaderTime() },
        ).joinToString("  ")
        return if (pattern.isBlank()) "" else SimpleDateFormat(pattern, Locale.GERMANY).format(Date())
    }

    /** The header lines as the policy's show* flags select them. */
    fun headerTexts(): List<String> = buildList {
        if (kiosk.showTitle() && kiosk.showWaltroneHeader()) add("WALTRONE")
        clockLabel().takeIf { it.isNotBlank() }?.let(::add)
        if (kiosk.showHeaderDeviceName()) add(kiosk.deviceName())
        if (kiosk.showHeaderProfileName()) kiosk.profileName()?.takeIf { it.isNotBlank() }?.let { add("Profil: $it") }
        if (kiosk.showHeaderWifi()) add("WLAN: ${runCatching { @Suppress("DEPRECATION") (applicationContext.getSystemService(WIFI_SERVICE) as android.net.wifi.WifiManager).connectionInfo.ssid.trim('"') }.getOrNull()?.takeIf { it.isNotBlank() && it != "<unknown ssid>" } ?: "–"}")
        if (kiosk.showHeaderBattery()) add("Akku: ${(getSystemService(BATTERY_SERVICE) as BatteryManager).getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)} %")
        if (kiosk.showHttpsIndicator()) add(if (client.server().startsWith("https://")) "HTTPS" else "HTTP")
        if (kiosk.statusIconsEnabled()) {
            val sync = getSharedPreferences("mdm", MODE_PRIVATE).getString("last_sync_status", "Noch nicht synchronisiert").orEmpty()
            if (kiosk.showStatusServer()) add("Server: ${if (sync == "OK") "verbunden" else sync}")
            if (kiosk.showStatusMute()) add(if (kiosk.audioEnabled()) "Ton an" else "Ton aus")
            if (kiosk.showStatusRotation()) add(if (kiosk.autoRotateEnabled()) "Drehen an" else "Hochformat")
            if (kiosk.showStatusUpdate()) add("Update: ${kiosk.systemUpdateUiState()}")
        }
        if (kiosk.isRemoteDeviceLockActive()) add("Gerät vom Administrator gesperrt")
        if (kiosk.isMaintenanceMode()) add("Wartungsmodus · noch ${kiosk.maintenanceRemainingSeconds() / 60} min")
        if (kiosk.isAdminMode()) add("Admin-Modus aktiv")
    }

    private fun buildHome(content: LinearLayout) {
        headerTexts().forEachIndexed { index, text ->
            val view = label(text, if (index == 0) 20f else 14f)
            if (text == clockLabel() && text.isNotBlank()) clockText = view
            content.addView(view)
        }
        val launcher = ScrollView(this).apply { addView(launcherGrid()) }
        val board = smartBoard
        if (board != null && (board.optJSONArray("tiles")?.length() ?: 0) > 0) {
            val smart = ScrollView(this).apply { addView(smartPage(board)) }
            if (kiosk.smartControlSeparatePage()) {
                val host = SmartKioskPageHost(this) { page -> pageHost?.showPage(page) }
                host.addView(launcher)
                host.addView(smart)
                pageHost = host
                content.addView(host, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
                host.setPageCount(2)
                content.addView(LinearLayout(this).apply {
                    addView(button("Apps") { host.showPage(0) })
                    addView(button("Smart Home") { host.showPage(1) })
                })
            } else {
                content.addView(ScrollView(this).apply {
                    addView(LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(launcherGrid())
                        addView(smartPage(board))
                    })
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            }
        } else {
            content.addView(launcher, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        content.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            if (kiosk.showSyncButton()) addView(button("Synchronisieren") {
                SyncJobService.scheduleImmediate(this@MainActivity)
                show("Synchronisierung angefordert")
            })
            if (kiosk.showCloseAppsButton()) addView(button("Apps schließen") { show(kiosk.closeUserApps().message) })
            if (kiosk.showCameraButton() && kiosk.cameraPolicy() != "off") addView(button("Kamera") {
                runCatching { startActivity(Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)) }.onFailure { show("Keine Kamera-App gefunden") }
            })
            if (kiosk.showInfoButton()) addView(button("Info") { showInfo() })
            if (kiosk.showAdminButton() || kiosk.isAdminMode()) addView(button("Admin") { if (kiosk.isAdminMode()) showAdminPanel() else askAdminPin() })
        })
        if (statusMessage.isNotBlank()) content.addView(label(statusMessage, 13f))
        content.post { DeviceDisplayReport.capture(this, content) }
    }

    /** One tile per allowed app and web link, in their positions, then the downloads tile. */
    private fun launcherGrid(): View {
        val grid = GridLayout(this).apply { columnCount = kiosk.launcherColumns() }
        val tileWidth = (resources.displayMetrics.widthPixels - dp(32)) / kiosk.launcherColumns()
        fun tile(text: String, icon: android.graphics.Bitmap?, onClick: () -> Unit) = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(4), dp(8), dp(4), dp(8))
            if (icon != null) addView(ImageView(context).apply { setImageBitmap(icon) }, LinearLayout.LayoutParams(dp(48), dp(48)))
            else addView(WaltroneIconCatalog.icon(context, text, Color.rgb(117, 70, 216), 48))
            addView(label(text, if (kiosk.launcherCompactTiles()) 12f else 14f).apply { gravity = Gravity.CENTER })
            contentDescription = text
            setOnClickListener { onClick() }
        }.also { grid.addView(it, GridLayout.LayoutParams().apply { width = tileWidth }) }
        kiosk.allowedApps().sortedWith(LauncherAppPositionComparator()).forEach { app ->
            tile(app.label, kiosk.launcherIcon("app", app.packageName, app.iconUrl)) {
                if (!kiosk.launchAllowedApp(this, app.packageName)) show("${app.label} konnte nicht gestartet werden")
            }
        }
        kiosk.webLinks().sortedWith(WebLinkPositionComparator()).forEach { link ->
            tile(link.label, kiosk.launcherIcon("link", link.itemKey, link.iconUrl)) { kiosk.openWebLink(this, link) }
        }
        if (kiosk.showDownloadsTile()) tile("Downloads", null) { openDownloads() }
        return grid
    }

    private fun openDownloads() {
        val files = RemoteFiles.list(this)
        if (files.isEmpty()) return show("Keine Downloads vorhanden")
        val kind = KioskMediaViewerKind.of(files.first().mimeType)
        val same = files.filter { KioskMediaViewerKind.of(it.mimeType) == kind }
        startActivity(Intent(this, KioskMediaViewerActivity::class.java)
            .putExtra(KioskMediaViewerActivity.EXTRA_KIND, kind)
            .putStringArrayListExtra(KioskMediaViewerActivity.EXTRA_URIS, ArrayList(same.map { it.uri.toString() }))
            .putStringArrayListExtra(KioskMediaViewerActivity.EXTRA_NAMES, ArrayList(same.map { it.name }))
            .putExtra(KioskMediaViewerActivity.EXTRA_INDEX, 0))
    }

    private object KioskMediaViewerKind {
        fun of(mime: String) = when {
            mime.startsWith("image/") -> "image"
            mime == "application/pdf" -> "pdf"
            mime.startsWith("audio/") -> "audio"
            mime.startsWith("video/") -> "video"
            else -> "text"
        }
    }

    private fun askAdminPin() {
        val wait = kiosk.adminPinRetryAfterSeconds()
        if (wait > 0) return show("Zu viele Fehlversuche. Erneut in $wait s")
        val pin = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD; hint = "Admin-PIN" }
        AlertDialog.Builder(this).setTitle("Admin-PIN").setView(pin)
            .setPositiveButton("OK") { _, _ -> submitAdminPin(pin.text.toString()) }
            .setNegativeButton("Abbrechen", null).show()
    }

    fun submitAdminPin(pin: String) {
        if (kiosk.enterAdminMode(pin)) {
            statusMessage = "Admin-Modus aktiv"
            render()
            showAdminPanel()
        } else {
            val wait = kiosk.adminPinRetryAfterSeconds()
            show(if (wait > 0) "PIN gesperrt für $wait s" else "Falsche PIN")
            render()
        }
    }

    /** Every admin action the kiosk offers, each through its KioskManager call. */
    fun adminActions(): List<Pair<String, () -> Unit>> = listOf(
        "Admin-Modus beenden" to { kiosk.clearAdminMode(); show("Admin-Modus beendet"); render() },
        "Kiosk sperren" to { show(kiosk.lockKioskAdmin().message); render() },
        (if (kiosk.isMaintenanceMode()) "Smart Launcher beenden" else "Smart Launcher (Wartung) starten") to {
            show((if (kiosk.isMaintenanceMode()) kiosk.endMaintenanceMode() else kiosk.startMaintenanceMode(this)).message)
        },
        "Android-Einstellungen" to { kiosk.openAndroidSettings(this) },
        "Home-Einstellungen" to { kiosk.openHomeSettings(this) },
        "Systemeinstellungen schreiben" to { kiosk.openWriteSettingsPermission(this) },
        "Automatisch drehen umschalten" to { show(kiosk.setAutoRotateFromAdmin(!kiosk.autoRotateEnabled()).message) },
        "ADB umschalten" to { show(kiosk.setAdbDebugging(kiosk.adbEnabled() != true).message) },
        "Entwickleroptionen umschalten" to { show(kiosk.setDeveloperFeaturesAllowed(kiosk.developerFeaturesAllowed() != true).message) },
        "Systemupdate jetzt" to { show(kiosk.requestSystemUpdateNow(true).message) },
        "Update-Wartung manuell" to { show(kiosk.startManualUpdateMaintenance().message) },
        "Lokales APK-Update" to {
            @Suppress("DEPRECATION")
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/vnd.android.package-archive"), REQUEST_APK)
        },
        "Recovery-QR scannen" to {
            startActivityForResult(Intent(this, QrCaptureActivity::class.java).putExtra("waltrone_scan_label", "Recovery-QR scannen"), REQUEST_RECOVERY)
        },
        "Fernwartung vorbereiten" to { kiosk.prepareAdminSubActivity(this); startActivity(Intent(this, RemoteAssistanceSetupActivity::class.java)) },
        "Device Owner freigeben (Test)" to { show(kiosk.releaseDeviceOwnerForTesting(this).message) },
        "App deinstallieren" to { kiosk.requestSelfUninstall(this) },
        "Austragen" to { show(kiosk.enterDeprovisionedState(this).message); render() },
    )

    private fun showAdminPanel() {
        val names = adminActions().map { it.first }.toTypedArray()
        AlertDialog.Builder(this).setTitle("Administration")
            .setItems(names) { _, which -> adminActions().getOrNull(which)?.second?.invoke() }
            .setNegativeButton("Schließen", null).show()
    }

    @Suppress("DEPRECATION")
    override fun startActivityForResult(intent: Intent, requestCode: Int) = super.startActivityForResult(intent, requestCode)

    private fun handleAdminResult(requestCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_APK -> data?.data?.let { uri -> smartControlExecutor.execute {
                val text = runCatching { RecoveryAgentUpdater.installLocalApk(this, uri) }.fold({ it }, { it.message ?: "Update fehlgeschlagen" })
                runOnUiThread { show(text) }
            } }
            REQUEST_RECOVERY -> data?.getStringExtra(QrCaptureActivity.EXTRA_QR_CONTENTS)?.let { raw -> smartControlExecutor.execute {
                val text = runCatching { RecoveryTls(JSONObject(raw)).server }.fold({ "Recovery-Server geprüft: $it" }, { it.message ?: "Recovery-QR ungültig" })
                runOnUiThread { show(text) }
            } }
        }
    }

    /** Info screen: diagnostics, certificate and status texts, technical details behind the PIN. */
    fun infoText(technical: Boolean): String = buildString {
        appendLine("Gerät: ${kiosk.deviceName()}")
        kiosk.profileName()?.let { appendLine("Profil: $it") }
        appendLine("Server: ${client.server()}")
        appendLine(kiosk.androidSetupStatus())
        if (kiosk.infoShowDeviceOwner()) appendLine("Device Owner: ${if (kiosk.isDeviceOwner()) "ja" else "nein"}")
        if (kiosk.infoShowAdb()) appendLine("ADB: ${kiosk.adbEnabled() ?: "unbekannt"}")
        if (kiosk.infoShowScreenTimeout()) appendLine("Bildschirm-Timeout: ${kiosk.screenTimeoutSeconds()} s")
        if (kiosk.infoShowMicrophone()) appendLine("Mikrofon: ${kiosk.microphonePolicy()}")
        if (kiosk.infoShowLocation()) appendLine("Standort: ${kiosk.locationPolicy()}")
        if (kiosk.infoShowUsb()) appendLine("USB-Daten: ${kiosk.usbDataEnabled()}")
        if (kiosk.infoShowBluetooth()) appendLine("Bluetooth: ${kiosk.bluetoothEnabled()}")
        appendLine("Zertifikat: ${WaltroneTls.managedCaStatus(this@MainActivity)}")
        appendLine("Hintergrundbild: ${kiosk.wallpaperStatus()}")
        appendLine("Fernwartung: ${if (RemoteLiveService.controlApprovedForInfo()) "freigegeben" else "nicht freigegeben"}; Bedienungshilfe ${if (RemoteControlAccessibilityService.active != null) "aktiv" else "inaktiv"}")
        if (kiosk.mdmCreator().isNotBlank()) appendLine("MDM: ${kiosk.mdmCreator()} ${kiosk.mdmWebsite()}")
        if (technical) {
            appendLine()
            append(LocalDiagnostics.report(this@MainActivity))
        }
    }

    private fun showInfo() {
        val dialog = AlertDialog.Builder(this).setTitle("Info").setMessage(infoText(false))
            .setPositiveButton("OK", null)
            .setNeutralButton("Technische Info") { _, _ -> askPin("Technische Info") { pin ->
                if (kiosk.authorizeTechnicalInfo(pin)) AlertDialog.Builder(this).setTitle("Technische Info").setMessage(infoText(true)).setPositiveButton("OK", null).show()
                else show("Falsche PIN")
            } }
        if (kiosk.allowUiRebuild()) dialog.setNegativeButton("Oberfläche neu aufbauen") { _, _ -> askPin("Oberfläche neu aufbauen") { pin ->
            if (kiosk.authorizeUiRebuild(pin)) recreate() else show("Falsche PIN")
        } }
        dialog.show()
    }

    private fun askPin(title: String, onPin: (String) -> Unit) {
        val pin = EditText(this).apply { inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD }
        AlertDialog.Builder(this).setTitle(title).setView(pin).setPositiveButton("OK") { _, _ -> onPin(pin.text.toString()) }
            .setNegativeButton("Abbrechen", null).show()
    }

    // ---- Smart home ----

    private fun smartPage(board: JSONObject): View = SmartTilesNative.render(
        this, board, smartStatuses,
        onToggleEntity = { id -> toggleEntity(id) },
        onOpenEntity = { id -> showSmartEntityDialog(id) },
        onToggleGroup = { group -> toggleGroup(group) },
        onOpenGroup = { group -> showSmartTilesGroupDialog(group) },
        onRunN8n = { id -> runWorkflow(id) },
        runningN8nTiles = runningWorkflows,
    )

    /** Fetches the board and the statuses of its tiles off the main thread, then redraws. */
    fun refreshSmartEntities() {
        if (!client.isRegistered()) return
        smartControlExecutor.execute {
            val result = runCatching {
                val board = client.smartBoard()
                val tiles = board.optJSONArray("tiles")
                val ids = (0 until (tiles?.length() ?: 0)).mapNotNull { tiles!!.optJSONObject(it)?.optString("source_ref")?.takeIf(String::isNotBlank) }
                board to if (ids.isEmpty()) emptyMap() else client.smartEntityStatuses(ids)
            }
            runOnUiThread {
                result.onSuccess { (board, statuses) ->
                    smartBoard = board
                    smartStatuses = statuses
                    if (!isDestroyed && !showTakeoverBlocked()) render()
                }
            }
        }
    }

    private fun showTakeoverBlocked() = kiosk.isUserLockActive()

    private fun toggleEntity(entityId: String) {
        val on = smartStatuses[entityId]?.optString("state") == "on"
        sendEntity(entityId, if (on) "off" else "on", null, null, null) { error -> show(error ?: "Befehl gesendet") }
    }

    private fun sendEntity(entityId: String, action: String, level: Int?, rgb: IntArray?, kelvin: Int?, done: (String?) -> Unit) {
        smartControlExecutor.execute {
            val result = runCatching { client.smartControlEntity(entityId, action, level, rgb, kelvin) }
            runOnUiThread {
                done(result.exceptionOrNull()?.let { "Nicht ausgeführt: ${it.message ?: "Keine Verbindung"}" })
                refreshSmartEntities()
            }
        }
    }

    /** Asks first, then runs the workflow tile on the server; the tile shows as running meanwhile. */
    private fun runWorkflow(tileId: String) {
        val name = boardTiles().firstOrNull { it.optString("id") == tileId }?.optString("name")
        AlertDialog.Builder(this).setTitle("Workflow starten?").setMessage(name ?: tileId)
            .setPositiveButton("Starten") { _, _ ->
                runningWorkflows += tileId
                render()
                smartControlExecutor.execute {
                    val result = runCatching { client.smartRunWorkflow(tileId) }
                    runOnUiThread {
                        runningWorkflows -= tileId
                        show(result.fold({ it.optString("message", "Workflow ausgeführt") }, { "Nicht ausgeführt: ${it.message ?: "Keine Verbindung"}" }))
                        refreshSmartEntities()
                    }
                }
            }
            .setNegativeButton("Abbrechen", null).show()
    }

    private fun boardTiles(): List<JSONObject> {
        val tiles = smartBoard?.optJSONArray("tiles") ?: return emptyList()
        return (0 until tiles.length()).mapNotNull { tiles.optJSONObject(it) }
    }

    private fun groupMembers(group: JSONObject): List<String> {
        val ids = group.optJSONArray("tile_ids") ?: return emptyList()
        val byId = boardTiles().associateBy { it.optString("id") }
        return (0 until ids.length()).mapNotNull { byId[ids.optString(it)]?.optString("source_ref") }
    }

    private fun toggleGroup(group: JSONObject) {
        val members = groupMembers(group)
        val allOn = members.isNotEmpty() && members.all { smartStatuses[it]?.optString("state") == "on" }
        smartControlExecutor.execute {
            val result = runCatching { client.smartControlGroupCommand(group.optString("id"), if (allOn) "off" else "on", null, null, null) }
            runOnUiThread {
                show(result.fold({ "Gruppenbefehl gesendet" }, { "Nicht ausgeführt: ${it.message ?: "Keine Verbindung"}" }))
                refreshSmartEntities()
            }
        }
    }

    private fun showSmartEntityDialog(entityId: String) {
        val serial = Ref.IntRef(); val mayControl = Ref.BooleanRef(); val lastConfirmedPower = Ref.BooleanRef()
        val trackingSlider = Ref.BooleanRef(); val switchProgrammatic = Ref.BooleanRef()
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(8), dp(16), dp(8)) }
        fun text(value: String) = TextView(this).apply { text = value }.also(box::addView)
        val stateText = text("Status wird geladen …")
        val powerSwitch = Switch(this).apply { text = "Ein/Aus" }.also(box::addView)
        val actualColorInfo = text("")
        val actualColorPreview = View(this).also { box.addView(it, LinearLayout.LayoutParams(dp(48), dp(16))) }
        val brightnessTitle = text("Helligkeit")
        val brightnessSlider = SeekBar(this).apply { max = 100 }.also(box::addView)
        val colorTempTitle = text("Farbtemperatur")
        val colorTempSlider = SeekBar(this).apply { max = 6500 }.also(box::addView)
        val whiteTitle = text("Weißtöne")
        val whitePresetLayout = LinearLayout(this).also(box::addView)
        val whitePresetButtons = listOf(2700, 4000, 6500).map { kelvin -> Pair(Button(this).apply { text = "$kelvin K" }, kelvin) }
        whitePresetButtons.forEach { whitePresetLayout.addView(it.first) }
        val colorTitle = text("Farben")
        val colorPalette = LinearLayout(this).also(box::addView)
        val paletteButtons = listOf(Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW).map { color ->
            View(this).apply { setBackgroundColor(color); tag = color }.also { colorPalette.addView(it, LinearLayout.LayoutParams(dp(40), dp(40)).apply { marginEnd = dp(6) }) }
        }
        val dialog = AlertDialog.Builder(this).setTitle(entityId).setView(ScrollView(this).apply { addView(box) })
            .setPositiveButton("Schließen", null).create()
        fun send(action: String, value: Int) = sendSmartEntityCommand(mayControl, dialog, this, serial, powerSwitch, stateText, brightnessSlider, colorTempSlider, whitePresetButtons, paletteButtons, entityId, lastConfirmedPower, actualColorInfo, actualColorPreview, brightnessTitle, colorTempTitle, whiteTitle, whitePresetLayout, colorTitle, colorPalette, trackingSlider, switchProgrammatic, action, value)
        powerSwitch.setOnCheckedChangeListener { _, checked -> if (!switchProgrammatic.element) send(if (checked) "on" else "off", 0) }
        brightnessSlider.setOnSeekBarChangeListener(SmartEntityTrackListener(trackingSlider, "brightness", mayControl, dialog, this, serial, powerSwitch, stateText, brightnessSlider, colorTempSlider, whitePresetButtons, paletteButtons, entityId, lastConfirmedPower, actualColorInfo, actualColorPreview, brightnessTitle, colorTempTitle, whiteTitle, whitePresetLayout, colorTitle, colorPalette, switchProgrammatic))
        colorTempSlider.setOnSeekBarChangeListener(SmartEntityTrackListener(trackingSlider, "kelvin", mayControl, dialog, this, serial, powerSwitch, stateText, brightnessSlider, colorTempSlider, whitePresetButtons, paletteButtons, entityId, lastConfirmedPower, actualColorInfo, actualColorPreview, brightnessTitle, colorTempTitle, whiteTitle, whitePresetLayout, colorTitle, colorPalette, switchProgrammatic))
        whitePresetButtons.forEach { (button, kelvin) -> button.setOnClickListener { send("kelvin", kelvin) } }
        paletteButtons.forEach { view -> view.setOnClickListener { send("rgb", view.tag as Int) } }
        dialog.show()
        SmartEntityRefresh(dialog, this, serial, mayControl, powerSwitch, brightnessSlider, colorTempSlider, whitePresetButtons, paletteButtons, entityId, stateText, lastConfirmedPower, actualColorInfo, actualColorPreview, brightnessTitle, colorTempTitle, whiteTitle, whitePresetLayout, colorTitle, colorPalette, trackingSlider, switchProgrammatic).run()
    }

    private fun showSmartTilesGroupDialog(group: JSONObject) {
        val members = groupMembers(group)
        val inFlight = Ref.BooleanRef(); val lastStart = Ref.LongRef(); val lastConfirmedSwitch = Ref.BooleanRef()
        val switchProgrammatic = Ref.BooleanRef(); val generation = Ref.IntRef()
        val pending = LinkedHashMap<String, GroupAction>()
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(8), dp(16), dp(8)) }
        val hint = TextView(this).apply { text = "${members.size} Lampen" }
        val groupSwitch = Switch(this).apply { text = "Gruppe ein/aus" }
        val brightnessValue = TextView(this).apply { text = "Helligkeit" }
        val brightness = SeekBar(this).apply { max = 100 }
        val kelvinValue = TextView(this).apply { text = "Farbtemperatur" }
        val kelvin = SeekBar(this).apply { max = 6500 }
        listOf(hint, groupSwitch, brightnessValue, brightness, kelvinValue, kelvin).forEach(box::addView)
        val dialog = AlertDialog.Builder(this).setTitle(group.optString("name", "Lampengruppe")).setView(box)
            .setPositiveButton("Schließen", null).create()
        val refresh = Runnable { refreshGroupPowerSwitch(generation, this, members, dialog, groupSwitch, lastConfirmedSwitch, hint, switchProgrammatic) }
        val refreshAgain = Runnable { refresh.run() }
        val pump = SmartTilesGroupPump(inFlight, dialog, this, lastStart, handler, pending, hint, group.optString("id"), refresh, refreshAgain, lastConfirmedSwitch, switchProgrammatic, groupSwitch)
        groupSwitch.setOnCheckedChangeListener(SmartGroupCheckedListener(switchProgrammatic, dialog, this, generation, pending, handler, pump))
        brightness.setOnSeekBarChangeListener(GroupBrightnessSeekListener(brightnessValue, handler, Runnable {
            pending["level"] = GroupAction("on", brightness.progress.coerceAtLeast(1), null, null); handler.post(pump)
        }))
        kelvin.setOnSeekBarChangeListener(GroupKelvinSeekListener(kelvinValue, handler, Runnable {
            pending["kelvin"] = GroupAction("on", null, null, kelvin.progress.coerceIn(2000, 6500)); handler.post(pump)
        }))
        dialog.show()
        refresh.run()
        handler.postDelayed(PeriodicGroupRefresh(dialog, inFlight, pending, handler, generation, this, members, groupSwitch, lastConfirmedSwitch, hint, switchProgrammatic), 15_000)
    }

    companion object {
        const val EXTRA_DEPROVISION = "waltrone_deprovision"
        const val EXTRA_LIVE_APPROVAL = "waltrone_live_approval"
        const val EXTRA_LIVE_KIND = "waltrone_live_kind"
        private const val REQUEST_QR = 4101
        private const val REQUEST_APK = 4102
        private const val REQUEST_RECOVERY = 4103
        private var currentRef: WeakReference<MainActivity>? = null
        var current: MainActivity?
            get() = currentRef?.get()
            private set(value) { currentRef = value?.let(::WeakReference) }

        fun setGroupPowerSwitch(switchProgrammatic: Ref.BooleanRef, groupSwitch: Switch, on: Boolean) {
            switchProgrammatic.element = true
            groupSwitch.isChecked = on
            switchProgrammatic.element = false
        }

        /** Opens Android's USB settings on the shown kiosk screen, reporting whether it opened. */
        fun openUsbSettingsForRemote(done: (Boolean, String) -> Unit) {
            val activity = current ?: return done(false, "Kein Kiosk-Bildschirm aktiv")
            activity.runOnUiThread {
                val opened = runCatching { activity.startActivity(Intent("android.settings.USB_SETTINGS")) }.isSuccess
                done(opened, if (opened) "USB-Einstellungen geöffnet" else "USB-Einstellungen nicht verfügbar")
            }
        }

        fun loadSmartEntityStatus(serial: Ref.IntRef, mayControl: Ref.BooleanRef, powerSwitch: Switch, activity: MainActivity, brightnessSlider: SeekBar, colorTempSlider: SeekBar, whitePresetButtons: List<Pair<Button, Int>>, paletteButtons: List<View>, entityId: String, dialog: AlertDialog, stateText: TextView, lastConfirmedPower: Ref.BooleanRef, actualColorInfo: TextView, actualColorPreview: View, brightnessTitle: TextView, colorTempTitle: TextView, whiteTitle: TextView, whitePresetLayout: LinearLayout, colorTitle: TextView, colorPalette: LinearLayout, trackingSlider: Ref.BooleanRef, switchProgrammatic: Ref.BooleanRef) {
            val request = ++serial.element
            activity.smartControlExecutor.execute {
                val status = runCatching { activity.client.smartEntityStatuses(listOf(entityId))[entityId] }
                activity.runOnUiThread {
                    if (request != serial.element || !dialog.isShowing || activity.isDestroyed) return@runOnUiThread
                    val s = status.getOrNull()
                    if (s == null) {
                        stateText.text = "Status nicht abrufbar: ${status.exceptionOrNull()?.message ?: "unbekannt"}"
                        return@runOnUiThread
                    }
                    val on = s.optString("state") == "on"
                    mayControl.element = s.optBoolean("available", false)
                    lastConfirmedPower.element = on
                    stateText.text = if (!mayControl.element) "Nicht erreichbar" else if (on) "Ein" else "Aus"
                    setGroupPowerSwitch(switchProgrammatic, powerSwitch, on)
                    powerSwitch.isEnabled = mayControl.element
                    if (!trackingSlider.element) {
                        brightnessSlider.progress = (s.optInt("brightness", 0) * 100 + 127) / 255
                        colorTempSlider.progress = s.optInt("color_temp_kelvin", 0)
                    }
                    val rgb = s.optJSONArray("rgb_color")
                    val color = if (rgb != null && rgb.length() == 3) Color.rgb(rgb.optInt(0), rgb.optInt(1), rgb.optInt(2)) else null
                    actualColorInfo.text = if (color != null) "Farbe: #%06X".format(color and 0xFFFFFF) else "Farbe: –"
                    actualColorPreview.setBackgroundColor(color ?: Color.LTGRAY)
                    val controls = listOf(brightnessTitle, brightnessSlider, colorTempTitle, colorTempSlider, whiteTitle, whitePresetLayout, colorTitle, colorPalette)
                    controls.forEach { it.visibility = if (on) View.VISIBLE else View.GONE }
                    whitePresetButtons.forEach { it.first.isEnabled = mayControl.element }
                    paletteButtons.forEach { it.isEnabled = mayControl.element }
                }
            }
        }

        fun sendSmartEntityCommand(mayControl: Ref.BooleanRef, dialog: AlertDialog, activity: MainActivity, serial: Ref.IntRef, powerSwitch: Switch, stateText: TextView, brightnessSlider: SeekBar, colorTempSlider: SeekBar, whitePresetButtons: List<Pair<Button, Int>>, paletteButtons: List<View>, entityId: String, lastConfirmedPower: Ref.BooleanRef, actualColorInfo: TextView, actualColorPreview: View, brightnessTitle: TextView, colorTempTitle: TextView, whiteTitle: TextView, whitePresetLayout: LinearLayout, colorTitle: TextView, colorPalette: LinearLayout, trackingSlider: Ref.BooleanRef, switchProgrammatic: Ref.BooleanRef, action: String, value: Int) {
            if (!mayControl.element) {
                stateText.text = "Lampe ist nicht erreichbar"
                setGroupPowerSwitch(switchProgrammatic, powerSwitch, lastConfirmedPower.element)
                return
            }
            stateText.text = "Befehl wird gesendet …"
            val (command, level, rgb, kelvin) = when (action) {
                "brightness" -> listOf("on", value.coerceIn(1, 100), null, null)
                "kelvin" -> listOf("on", null, null, value.coerceIn(2000, 6500))
                "rgb" -> listOf("on", null, intArrayOf(Color.red(value), Color.green(value), Color.blue(value)), null)
                else -> listOf(action, null, null, null)
            }
            activity.sendEntity(entityId, command as String, level as Int?, rgb as IntArray?, kelvin as Int?) { error ->
                if (error != null && dialog.isShowing) stateText.text = error
                loadSmartEntityStatus(serial, mayControl, powerSwitch, activity, brightnessSlider, colorTempSlider, whitePresetButtons, paletteButtons, entityId, dialog, stateText, lastConfirmedPower, actualColorInfo, actualColorPreview, brightnessTitle, colorTempTitle, whiteTitle, whitePresetLayout, colorTitle, colorPalette, trackingSlider, switchProgrammatic)
            }
        }

        fun onGroupSwitchChanged(switchProgrammatic: Ref.BooleanRef, dialog: AlertDialog, activity: MainActivity, groupStatusGeneration: Ref.IntRef, pending: LinkedHashMap<String, GroupAction>, handler: Handler, pump: SmartTilesGroupPump, button: CompoundButton, isChecked: Boolean) {
            if (switchProgrammatic.element || !dialog.isShowing || activity.isDestroyed) return
            groupStatusGeneration.element++
            pending.apply {
                clear()
                put("power", GroupAction(if (isChecked) "on" else "off", null, null, null))
            }
            button.isEnabled = true
            handler.post(pump)
        }

        fun refreshGroupPowerSwitch(groupStatusGeneration: Ref.IntRef, activity: MainActivity, members: List<String>, dialog: AlertDialog, groupSwitch: Switch, lastConfirmedSwitch: Ref.BooleanRef, hint: TextView, switchProgrammatic: Ref.BooleanRef) {
            val generation = groupStatusGeneration.element
            activity.smartControlExecutor.execute {
                val statuses = runCatching { activity.client.smartEntityStatuses(members) }
                activity.runOnUiThread {
                    if (generation != groupStatusGeneration.element || !dialog.isShowing || activity.isDestroyed) return@runOnUiThread
                    val values = statuses.getOrNull() ?: return@runOnUiThread run { hint.text = "Status nicht abrufbar" }
                    val on = members.count { values[it]?.optString("state") == "on" }
                    lastConfirmedSwitch.element = members.isNotEmpty() && on == members.size
                    setGroupPowerSwitch(switchProgrammatic, groupSwitch, lastConfirmedSwitch.element)
                    hint.text = "$on/${members.size} ein"
                }
            }
        }
    }

    private var pageHost: SmartKioskPageHost? = null
}
