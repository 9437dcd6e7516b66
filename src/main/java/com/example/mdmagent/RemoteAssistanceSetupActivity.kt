/*
 * Builds a scrolling setup screen in code that shows whether the accessibility service is running
 * and whether drawing over other apps is allowed. Each button explains its step in a dialog before
 * opening the matching Android settings page. Opening settings sets a flag and asks
 * RemoteLiveService to pause; the next onResume clears the flag, asks it to resume, and re-reads
 * both states so the status text and button labels match what the user changed. The companion
 * helpers append to one vertical root in call order, so the order of calls in onCreate is the
 * on-screen order.
 */
package com.example.mdmagent

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Vorbereitung für Fernwartung.
 *
 * Die Zustimmung zur Bedienungshilfe und zum Einblenden über anderen Apps
 * erteilt der Benutzer selbst in den Android-Einstellungen; die App führt
 * nur dorthin:
 *
 * 1. Android-Bedienungshilfe aktivieren
 * 2. „Über anderen Apps anzeigen" erlauben (optional)
 */
class RemoteAssistanceSetupActivity : Activity() {
    /**
     * Assigned in onCreate and rewritten by refresh, which must not run before this is set.
     */
    private lateinit var status: TextView
    private lateinit var accessibilityButton: Button
    private lateinit var overlayButton: Button
    /**
     * True only between a successful settings launch and the next onResume, so every pause sent to
     * the service is matched by exactly one resume.
     */
    private var openedSettings = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts dp to pixels: at density 2.0 the 20 dp padding becomes 40 px.
        val d = resources.displayMetrics.density
        val pad = (20 * d).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            setBackgroundColor(Color.rgb(246, 247, 250))
        }
        paragraph(this, d, root, "NORVEXA · Fernwartung vorbereiten", 22f)
        paragraph(this, d, root, "Optional: Einmalige Android-Vorbereitung direkt am Gerät. Eine Live-Bildschirmfreigabe und die Fernbedienung müssen bei jeder Sitzung weiterhin sichtbar genehmigt werden.", 15f)
        status = paragraph(this, d, root, "Prüfe Berechtigungen …", 16f)

        // This label is only the initial text; refresh replaces it to reflect whether the service
        // is active.
        accessibilityButton = action(this, root, d, "1 · Android-Bedienungshilfe öffnen") {
            AlertDialog.Builder(this)
                .setTitle("NORVEXA Fernsteuerung")
                .setMessage("In Android-Bedienungshilfen 'NORVEXA Fernsteuerung' auswählen und den Dienst selbst einschalten. Android zeigt dafür eine Sicherheitsbestätigung. Die App kann diese Zustimmung nicht automatisch erteilen.")
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Android-Einstellungen") { _, _ ->
                    openSettings(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                }.show()
        }
        overlayButton = action(this, root, d, "2 · Schwebende Anfrage erlauben (optional)") {
            AlertDialog.Builder(this)
                .setTitle("Schwebende Anfrage – optional")
                .setMessage("Auf Android 10 kann NORVEXA die Fernsteuerungsanfrage über anderen Apps einblenden, wenn du das in Android erlaubst. Ohne diese Berechtigung funktionieren die LIVE-Benachrichtigung und der Button in den Gerät-Informationen weiterhin.")
                .setNegativeButton("Abbrechen", null)
                .setPositiveButton("Android-Einstellungen") { _, _ ->
                    openSettings(Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + packageName)
                    ))
                }.show()
        }
        paragraph(this, d, root, "3 · Pro Live-Sitzung: Bildschirmfreigabe bestätigen und unter 'Fernsteuerung erlauben' die Steuerung separat freigeben. Die Freigabe endet mit der Sitzung.", 15f)
        action(this, root, d, "Fertig / Zurück zu NORVEXA") { finish() }
        setContentView(ScrollView(this).apply { addView(root) })
        // Called last because it sets the text of both buttons, which exist only after the action
        // calls above.
        refresh()
    }

    private fun openSettings(intent: Intent) {
        // Flag and pause are set before startActivity; if the launch throws, both are undone so no
        // resume is left pending without a matching pause.
        openedSettings = true
        setBubblePaused(true)
        try {
            startActivity(intent)
        } catch (_: Exception) {
            openedSettings = false
            setBubblePaused(false)
            AlertDialog.Builder(this)
                .setTitle("Einstellungen nicht verfügbar")
                .setMessage("Bitte die entsprechende Berechtigung direkt in den Android-Einstellungen öffnen.")
                .setPositiveButton("OK", null).show()
        }
    }

    private fun setBubblePaused(paused: Boolean) {
        val cmd = RemoteLiveService.activeCommandForInfo()
        // Only a positive value from activeCommandForInfo leads to a service intent; zero or
        // negative returns without sending anything.
        if (cmd <= 0) return
        try {
            val intent = Intent(this, RemoteLiveService::class.java).apply {
                action = if (paused) "com.example.mdmagent.CONSENT_SETTINGS_PAUSE"
                    else "com.example.mdmagent.CONSENT_SETTINGS_RESUME"
                // The same command value is sent with both pause and resume.
                putExtra("live_cmd", cmd)
            }
            startService(intent)
        } catch (_: Exception) { }
    }

    /**
     * Sends the resume only when returning from a settings launch, then refreshes once status has
     * been assigned.
     */
    override fun onResume() { super.onResume(); if (openedSettings) { openedSettings = false; setBubblePaused(false) }; if (::status.isInitialized) refresh() }

    private fun refresh() {
        // Counts the service as active when its static active reference is non-null, not by
        // querying system settings.
        val accessibility = RemoteControlAccessibilityService.active != null
        // Reads the live permission state each time, so changes made in settings appear on return.
        val overlay = Settings.canDrawOverlays(this)
        status.text = "Bedienungshilfe: " + (if (accessibility) "Aktiv" else "Noch nicht aktiviert") +
            "\nSchwebende Anfrage: " + (if (overlay) "Erlaubt" else "Nicht erlaubt (optional)") +
            "\n\nDie Benachrichtigung und die Gerät-Informationen bleiben als Freigabewege verfügbar."
        accessibilityButton.text = if (accessibility) "1 · Bedienungshilfe prüfen (aktiv)" else "1 · Android-Bedienungshilfe öffnen"
        overlayButton.text = if (overlay) "2 · Schwebende Anfrage prüfen (erlaubt)" else "2 · Schwebende Anfrage erlauben (optional)"
    }

    companion object {
        private fun paragraph(activity: RemoteAssistanceSetupActivity, d: Float, root: LinearLayout, text: String, size: Float): TextView {
            // Bottom padding of 14 dp separates consecutive paragraphs.
            val view = TextView(activity).apply { this.text = text; textSize = size; setTextColor(Color.rgb(31, 41, 55)); setPadding(0,0,0,(14*d).toInt()) }
            root.addView(view); return view
        }
        private fun action(activity: RemoteAssistanceSetupActivity, root: LinearLayout, d: Float, text: String, click: () -> Unit): Button {
            val button = Button(activity).apply { this.text = text; isAllCaps = false; setOnClickListener { click() } }
            // Buttons span the full width at a fixed height of 56 dp, which is 168 px at density
            // 3.0.
            root.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (56*d).toInt())); return button
        }
    }
}
