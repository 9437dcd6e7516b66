package com.example.mdmagent

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PersistableBundle

object ProvisioningStore {
    private const val PREFS = ""

    @Suppress("DEPRECATION")
    fun capture(context: Context, intent: Intent?) {
        if (intent == null) return
        val adminExtras = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE,
                PersistableBundle::class.java
            )
        } else {
            intent.getParcelableExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE
            ) as? PersistableBundle
        } ?: run {
            LocalDiagnostics.record(context, "PROV-003", "Kein Android-Provisioning-Bundle in diesem Aufruf")
            return
        }
        LocalDiagnostics.record(context, "PROV-002", "Android-Provisioning-Bundle empfangen")
        val server = adminExtras.getString("server_url").orEmpty().trim().trimEnd(*charArrayOf())
        val token = adminExtras.getString("enrollment_token").orEmpty().trim()
        val deviceCode = adminExtras.getString("device_code").orEmpty().trim()
        val wifiSsid = adminExtras.getString("enrollment_wifi_ssid").orEmpty().trim()
        WaltroneTls.captureBootstrap(
            context,
            adminExtras.getString("server_https_url"),
            adminExtras.getString("server_ca_bootstrap_url"),
            adminExtras.getString("server_ca_sha256"),
            adminExtras.getString("server_https_required") == "1"
        )

        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        if (server.isNotBlank()) {
            editor.putString("server", server)
            editor.putString("provisioning_server", server)
        }
        if (token.isNotBlank()) {
            editor.putString("enrollment_token", token)
            editor.putString("provisioning_token", token)
        }
        if (deviceCode.isNotBlank()) {
            editor.putString("provisioning_device_code", deviceCode)
        }
        if (wifiSsid.isNotBlank()) {
            editor.putString("provisioning_wifi_ssid", wifiSsid)
        }
        val saved = editor.commit()
        LocalDiagnostics.record(
            context,
            if (saved && server.isNotBlank() && token.isNotBlank()) "PROV-004" else "PROV-005",
            if (saved && server.isNotBlank() && token.isNotBlank()) "Enrollment-Daten lokal gespeichert" else "Enrollment-Daten unvollständig oder Speichern fehlgeschlagen"
        )
    }

    fun hasPending(context: Context): Boolean {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return !preferences.getString("provisioning_server", null).isNullOrBlank() &&
            !preferences.getString("provisioning_token", null).isNullOrBlank()
    }

    fun autoEnroll(context: Context): String? {
        val client = AgentClient(context)
        if (client.isRegistered()) return null
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val server = preferences.getString("provisioning_server", null)?.trim()?.trimEnd(*charArrayOf()).orEmpty()
        val token = preferences.getString("provisioning_token", null)?.trim().orEmpty()
        if (server.isBlank() || token.isBlank()) return null
        LocalDiagnostics.record(context, "", "Automatische Registrierung gestartet")
        WaltroneTls.completePendingBootstrap(context)
        val deviceId = try {
            client.enroll(server, token)
        } catch (error: Exception) {
            LocalDiagnostics.record(context, "", "Automatische Registrierung fehlgeschlagen (${error.javaClass.simpleName})")
            throw error
        }
        if (!client.isRegistered()) {
            LocalDiagnostics.record(context, "", "Registrierung ohne gültigen Geräteschlüssel")
            throw IllegalStateException("Enrollment returned without a valid device registration")
        }
        LocalDiagnostics.record(context, "", "Automatische Registrierung erfolgreich")
        preferences.edit().remove("provisioning_token").commit()
        SyncJobService.schedule(context)
        SyncJobService.scheduleImmediate(context)
        if (!AndroidSetupState.isComplete(context)) {
            SyncJobService.scheduleProvisioningFinalize(context)
        }
        return deviceId
    }
}
