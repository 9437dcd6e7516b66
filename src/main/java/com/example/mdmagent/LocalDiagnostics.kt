/*
 * Keeps a capped log of coded app events and a per-boot identifier in one private preferences
 * file, and turns both into a plain-text report. record appends events and report reads them back
 * newest first, together with device status lines. bootId estimates the boot start time and issues
 * a fresh id with a cleared upload flag when that estimate moves. Callers check needsBootUpload,
 * upload, then call markBootUploaded.
 */
package com.example.mdmagent

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object LocalDiagnostics {
    private const val PREF = "waltrone_local_diagnostics"
    private const val KEY = "events"
    private const val MAX_EVENTS = 160

    @Synchronized
    fun record(context: Context, code: String, message: String) {
        // Codes must be 2–8 uppercase letters, a hyphen and three digits, so "NET-001" is stored
        // while "net-1" is dropped without any error.
        if (!Regex("[A-Z]{2,8}-[0-9]{3}").matches(code)) return
        try {
            val preferences = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            val existing = JSONArray(preferences.getString(KEY, "[]") ?: "[]")
            val trimmed = JSONArray()
            // Copies only the newest MAX_EVENTS-1 entries so the append below gives at most 160;
            // with 200 stored, the loop copies indices 41..199 (159 entries) and the new event
            // makes 160.
            for (index in (existing.length() - MAX_EVENTS + 1).coerceAtLeast(0) until existing.length()) {
                trimmed.put(existing.getJSONObject(index))
            }
            // Messages are cut to 110 characters; the time is wall-clock milliseconds.
            trimmed.put(JSONObject().put("time", System.currentTimeMillis()).put("code", code).put("message", message.take(110)))
            preferences.edit().putString(KEY, trimmed.toString()).commit()
        } catch (_: Exception) {
        }
    }

    @Synchronized
    fun bootId(context: Context): String {
        val preferences = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // Wall clock minus time since boot gives the boot moment, e.g. 1_000_000 − 400_000 =
        // 600_000; a clock change shifts this value too.
        val bootEpoch = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        val storedEpoch = preferences.getLong("boot_epoch", 0L)
        var storedId = preferences.getString("boot_id", null)
        // A shift of the estimated boot time by more than two minutes counts as a new boot.
        if (storedId == null || kotlin.math.abs(bootEpoch - storedEpoch) > 120_000L) {
            // The UUID without hyphens gives a 32-character hex id.
            storedId = UUID.randomUUID().toString().replace("-", "")
            preferences.edit()
                .putLong("boot_epoch", bootEpoch)
                .putString("boot_id", storedId)
                .putBoolean("boot_report_uploaded", false)
                .apply()
        }
        return storedId
    }

    @Synchronized
    fun needsBootUpload(context: Context): Boolean {
        // Calling bootId first means a newly detected boot has already cleared the flag before it
        // is read.
        bootId(context)
        val preferences = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        return !preferences.getBoolean("boot_report_uploaded", false)
    }

    @Synchronized
    fun markBootUploaded(context: Context) {
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("boot_report_uploaded", true)
            .apply()
    }

    @Synchronized
    fun report(context: Context): String {
        val preferences = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // Unreadable stored JSON makes the report show no events instead of failing.
        val events = try { JSONArray(preferences.getString(KEY, "[]") ?: "[]") } catch (_: Exception) { JSONArray() }
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.GERMANY)
        return buildString {
            appendLine("NORDEXA MDM \u2013 Lokale Diagnose")
            appendLine("Hinweis: nur App-Ereignisse, kein Android-System-Logcat.")
            appendLine("Agent: ${AgentClient.installedVersion(context)}")
            appendLine("Android: ${Build.VERSION.RELEASE}")
            appendLine("Device Owner: ${KioskManager(context).isDeviceOwner()}")
            appendLine("Provisioning vorhanden: ${ProvisioningStore.hasPending(context)}")
            appendLine("Registriert: ${AgentClient(context).isRegistered()}")
            appendLine()
            if (events.length() == 0) appendLine("Noch keine lokalen Ereignisse gespeichert.")
            for (index in events.length() - 1 downTo 0) {
                // Entries that are not JSON objects are skipped.
                val event = events.optJSONObject(index) ?: continue
                appendLine("${formatter.format(Date(event.optLong("time")))}  ${event.optString("code")}  ${event.optString("message")}")
            }
        }
    }
}
