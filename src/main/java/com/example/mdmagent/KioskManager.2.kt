/*
 * Gates privileged kiosk actions behind an admin PIN that has a failure counter and a timed
 * lockout, and opens time-limited admin sessions locally, remotely or centrally. Session state
 * lives in shared preferences as an "admin_until" deadline plus an optional "admin_remote_session"
 * flag. Opening a session writes these, reapplies the lock-task allowlist and unhides the status
 * bar; clearAdminMode and revokeRemoteAdminModeIfNeeded undo them. The settings, location and
 * deprovisioning helpers act only while admin mode is active. allowedApps and webLinks turn JSON
 * arrays stored in preferences into position-sorted lists that the launch methods check against.
 */
package com.example.mdmagent

import android.Manifest
import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.UserManager
import android.provider.Settings
import org.json.JSONArray
import org.json.JSONObject

// This file shows part 2 of 8 of the KioskManager class. This part holds the admin PIN
// checks, the admin and deprovisioning flows, the settings and location helpers, and the
// readers for the allowed apps and web links. The members it uses from other parts are:
//
//   fun adminPinRetryAfterSeconds(): Int
//   fun allowUiRebuild(): Boolean
//   fun hasAdminPin(): Boolean
//   fun verifyPin(pin: String): Boolean
//   fun isDeviceOwner(): Boolean
//   fun isAndroidSetupComplete(): Boolean
//   fun isKioskEnabled(): Boolean
//   fun isUserLockActive(): Boolean
//   fun isRemoteDeviceLockActive(): Boolean
//   fun isMaintenanceMode(): Boolean
//   fun lockKioskAdmin(): ReleaseResult
//   fun launchWaltrone(): Boolean
//   fun applyLockTaskAllowlist()
//   fun blockStatusBar(): Boolean
//   fun allowQuickMenu(): Boolean
//   fun nativeQuickSettingsMode(): Boolean
//   fun cancelMaintenanceAlarm()
//   fun isAdminMode(): Boolean
//   fun stopLockTaskIfNeeded(activity: Activity)
//   fun allowAndroidSettings(): Boolean
//   fun locationPolicy(): String
//   fun normalizeWebUrl(raw: String): String?
//   fun agentDefaultViewer(): Boolean
//   class LauncherApp
//   class ReleaseResult
//   class WebLink
class KioskManager(private val context: Context) {
    /**
     * Single preference store that every method here reads and writes; admin, maintenance, lock
     * and launcher state are all keys in it.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(Prefs.NAME, Context.MODE_PRIVATE)
    private val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    /**
     * Admin component passed to every DevicePolicyManager call; those calls are wrapped in try
     * because they throw SecurityException when the app is not the owning admin.
     */
    private val admin = ComponentName(context, AdminReceiver::class.java)
    private val adminPinMaxFailures: Int
    private val adminPinLockMillis: Long

    /**
     * While adminPinRetryAfterSeconds reports a wait, every attempt is rejected, even the correct
     * PIN, and no failure is counted. A correct PIN clears both the counter and the lock deadline.
     */
    private fun confirmProtectedPin(pin: String): Boolean {
        if (adminPinRetryAfterSeconds() > 0) return false
        if (verifyPin(pin)) {
            prefs.edit().remove("admin_pin_failed_attempts").remove("admin_pin_locked_until").apply()
            return true
        }
        // Counts this attempt on top of the stored failures.
        val failures = prefs.getInt("admin_pin_failed_attempts", 0) + 1
        val editor = prefs.edit()
        // With adminPinMaxFailures at 5, the fifth wrong PIN sets the lock deadline to now plus
        // adminPinLockMillis and resets the counter to 0, so the next window starts from zero
        // again.
        if (failures >= adminPinMaxFailures) {
            editor.putInt("admin_pin_failed_attempts", 0)
                .putLong("admin_pin_locked_until", System.currentTimeMillis() + adminPinLockMillis)
        } else {
            editor.putInt("admin_pin_failed_attempts", failures)
        }
        editor.apply()
        return false
    }

    /**
     * The && chain short-circuits, so the PIN is not checked, and no failure is recorded, when
     * rebuilds are disallowed or no admin PIN is set.
     */
    fun authorizeUiRebuild(pin: String): Boolean = allowUiRebuild() && hasAdminPin() && confirmProtectedPin(pin)

    fun authorizeTechnicalInfo(pin: String): Boolean = hasAdminPin() && confirmProtectedPin(pin)

    fun enterAdminMode(pin: String): Boolean {
        if (!confirmProtectedPin(pin)) return false
        // Clamps the stored timeout to between one minute and one day: the default 900 gives 15
        // minutes, a stored 30 becomes 60 and 100000 becomes 86400.
        val timeout = prefs.getInt("admin_timeout_seconds", 900).coerceIn(60, 86_400)
        // Dropping the remote flag makes this a local session, which revokeRemoteAdminModeIfNeeded
        // leaves untouched.
        prefs.edit()
            .putLong("admin_until", System.currentTimeMillis() + timeout * 1000L)
            .remove("admin_remote_session")
            .apply()
        applyLockTaskAllowlist()
        try {
            dpm.setStatusBarDisabled(admin, false)
        } catch (_: Exception) {
        }
        return true
    }

    /**
     * The guards run in order and the first one that fails returns its message. Beyond the local
     * preconditions, RemoteLiveService must still report approved control and an active command id
     * above zero.
     */
    fun grantRemoteAdminMode(): ReleaseResult {
        if (!isDeviceOwner() || !isAndroidSetupComplete()) {
            return ReleaseResult(false, "Aktiver Device Owner erforderlich")
        }
        if (!isKioskEnabled() || !hasAdminPin()) {
            return ReleaseResult(false, "Aktiver Kiosk mit gesetzter Admin-PIN erforderlich")
        }
        if (isUserLockActive() || isRemoteDeviceLockActive()) {
            return ReleaseResult(false, "Gerät ist zusätzlich gesperrt")
        }
        if (isMaintenanceMode()) {
            return ReleaseResult(false, "Smart Launcher zuerst beenden")
        }
        if (!RemoteLiveService.controlApprovedForInfo() || RemoteLiveService.activeCommandForInfo() <= 0L) {
            return ReleaseResult(false, "Fernsteuerung ist am Gerät nicht mehr freigegeben")
        }
        // Remote sessions are capped at 180 seconds after the usual clamp: a stored 900 gives 180,
        // shown as "3 Minute(n)", and a stored 60 gives 60, shown as "1 Minute(n)".
        val timeoutSeconds = prefs.getInt("admin_timeout_seconds", 900)
            .coerceIn(60, 86_400)
            .coerceAtMost(180)
        // Marking the session as remote lets revokeRemoteAdminModeIfNeeded end it later.
        prefs.edit()
            .putLong("admin_until", System.currentTimeMillis() + timeoutSeconds * 1000L)
            .putBoolean("admin_remote_session", true)
            .apply()
        applyLockTaskAllowlist()
        try {
            dpm.setStatusBarDisabled(admin, false)
        } catch (_: Exception) {
        }
        // If the admin UI cannot be launched, clearAdminMode rolls back the deadline, the flag and
        // the status-bar state, so no session stays open without a screen.
        if (!launchWaltrone()) {
            clearAdminMode()
            return ReleaseResult(false, "Admin-Bereich konnte nicht geöffnet werden")
        }
        // Triggers an immediate sync once the session has opened.
        SyncJobService.scheduleImmediate(context)
        return ReleaseResult(true, "WALTRONE-Administration für ${timeoutSeconds / 60} Minute(n) geöffnet")
    }

    /**
     * Same flow and 180-second cap as grantRemoteAdminMode, but it skips the remote-control
     * approval check and does not set the remote flag, so revoking remote sessions leaves this one
     * open.
     */
    fun grantMdmAdminMode(): ReleaseResult {
        if (!isDeviceOwner() || !isAndroidSetupComplete()) {
            return ReleaseResult(false, "Aktiver Device Owner erforderlich")
        }
        if (!isKioskEnabled() || !hasAdminPin()) {
            return ReleaseResult(false, "Aktiver Kiosk mit gesetzter Admin-PIN erforderlich")
        }
        if (isUserLockActive() || isRemoteDeviceLockActive()) {
            return ReleaseResult(false, "Gerät ist zusätzlich gesperrt")
        }
        if (isMaintenanceMode()) {
            return ReleaseResult(false, "Smart Launcher zuerst beenden")
        }
        val timeoutSeconds = prefs.getInt("admin_timeout_seconds", 900)
            .coerceIn(60, 86_400)
            .coerceAtMost(180)
        prefs.edit()
            .putLong("admin_until", System.currentTimeMillis() + timeoutSeconds * 1000L)
            .remove("admin_remote_session")
            .apply()
        applyLockTaskAllowlist()
        try {
            dpm.setStatusBarDisabled(admin, false)
        } catch (_: Exception) {
        }
        if (!launchWaltrone()) {
            clearAdminMode()
            return ReleaseResult(false, "Admin-Bereich konnte nicht geöffnet werden")
        }
        SyncJobService.scheduleImmediate(context)
        return ReleaseResult(
            true,
            "WALTRONE-Administration zentral für ${timeoutSeconds / 60} Minute(n) geöffnet"
        )
    }

    /**
     * Ends the session through lockKioskAdmin only when it was opened remotely; local and central
     * sessions are kept.
     */
    fun revokeRemoteAdminModeIfNeeded() {
        if (prefs.getBoolean("admin_remote_session", false)) {
            lockKioskAdmin()
        }
    }

    /**
     * Removes the session keys first. Lock-task and status-bar policy is restored only on a
     * device-owner kiosk, and the status bar is disabled again only when blocking is on and both
     * quick-menu options are off.
     */
    fun clearAdminMode() {
        prefs.edit().remove("admin_until").remove("admin_remote_session").apply()
        if (isDeviceOwner() && isKioskEnabled()) {
            applyLockTaskAllowlist()
            try {
                dpm.setStatusBarDisabled(admin, blockStatusBar() && !allowQuickMenu() && !nativeQuickSettingsMode())
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Turns the kiosk off, wipes the admin, maintenance and user-lock state, and stops the
     * maintenance alarm and poll so that maintenance does not resume later.
     */
    fun enterServerInactiveState() {
        // Entfernt Kiosk-, Admin-, Wartungs- und Nutzersperre-Zustände samt Sperr-PIN.
        prefs.edit()
            .putBoolean("kiosk_enabled", false)
            .remove("admin_until")
            .remove("maintenance_until")
            .remove("maintenance_active")
            .remove("user_lock_active")
            .remove("user_lock_pin_salt")
            .remove("user_lock_pin_hash")
            .remove("user_lock_pin_iterations")
            .apply()
        cancelMaintenanceAlarm()
        SyncJobService.cancelMaintenancePoll(context)
        if (isDeviceOwner()) {
            try {
                dpm.setStatusBarDisabled(admin, false)
            } catch (_: Exception) {
            }
            try {
                // Leaves only this app's own package allowed in lock-task mode, instead of
                // emptying the list.
                dpm.setLockTaskPackages(admin, arrayOf(context.packageName))
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Does nothing outside admin mode. Otherwise it leaves lock task and shows system UI so that
     * an admin screen can present system bars.
     */
    fun prepareAdminSubActivity(activity: Activity) {
        if (!isAdminMode()) return
        stopLockTaskIfNeeded(activity)
        try {
            dpm.setStatusBarDisabled(admin, false)
        } catch (_: Exception) {
        }
        @Suppress("DEPRECATION")
        activity.window.decorView.systemUiVisibility =
            android.view.View.SYSTEM_UI_FLAG_VISIBLE
    }

    /**
     * Requires both admin mode and the profile's settings permission; a failed launch is ignored.
     */
    fun openAndroidSettings(activity: Activity) {
        if (!isAdminMode() || !allowAndroidSettings()) return
        try {
            activity.startActivity(Intent(Settings.ACTION_SETTINGS))
        } catch (_: Exception) {
        }
    }

    /**
     * Returns a status text for the user instead of throwing. Apps that are not device owner only
     * get advice, and a location policy of "off" is refused before anything changes.
     */
    fun requestWifiNameLocation(activity: Activity): String {
        if (!isDeviceOwner()) {
            return "Standortzugriff bitte in Android-Einstellungen freigeben."
        }
        if (locationPolicy() == "off") {
            return "Das Profil sperrt Standort. Zuerst die Profilrichtlinie ändern."
        }
        try {
            // As device owner, grants fine location to itself without a prompt; errors are
            // ignored.
            dpm.setPermissionGrantState(
                admin,
                context.packageName,
                Manifest.permission.ACCESS_FINE_LOCATION,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
            )
        } catch (_: Exception) {
        }
        // setLocationEnabled exists only from API 30 (R); older releases fall through to opening
        // the system location screen.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // This default text stays as the result when any step below throws.
            var status = "Standort konnte nicht aktiviert werden. Bitte die Gerät-Einstellungen prüfen."
            try {
                dpm.setLocationEnabled(admin, true)
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // Reads the actual location state afterwards, since the setter returns no result.
                status = if (locationManager.isLocationEnabled) {
                    "Standortdienste eingeschaltet. WLAN-Namen erneut prüfen."
                } else {
                    "Android hat den Standort noch nicht aktiviert. Bitte die Gerät-Einstellungen prüfen."
                }
            } catch (_: Exception) {
            }
            status
        } else {
            // On older releases the location screen can only be shown from an admin session that
            // allows Android settings.
            if (!isAdminMode() || !allowAndroidSettings()) {
                "Android 10: WALTRONE-Admin-Modus öffnen und Android-Einstellungen erlauben, dann Standort aktivieren."
            } else {
                try {
                    // Leaves lock task first so that the system settings screen can appear.
                    prepareAdminSubActivity(activity)
                    activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    "Android 10: Standort im Systemmenü einschalten; danach WLAN erneut prüfen."
                } catch (_: Exception) {
                    "Android-Einstellungen konnten nicht geöffnet werden. Standort bitte am Gerät einschalten."
                }
            }
        }
    }

    /**
     * Reports whether the special WRITE_SETTINGS access has been granted to this app.
     */
    fun canWriteSystemSettings(): Boolean = Settings.System.canWrite(context)

    /**
     * Opens the per-app write-settings screen and falls back to the general settings screen when
     * that cannot be started; both failures are ignored.
     */
    fun openWriteSettingsPermission(activity: Activity) {
        if (!isAdminMode() || !allowAndroidSettings()) return
        try {
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).setData(
                    Uri.parse("package:${context.packageName}")
                )
            )
        } catch (_: Exception) {
            try { activity.startActivity(Intent(Settings.ACTION_SETTINGS)) } catch (_: Exception) {}
        }
    }

    /** Trägt das Gerät aus dem Kiosk aus; der Device Owner bleibt erhalten. */
    fun enterDeprovisionedState(activity: Activity): ReleaseResult {
        // Each policy reset sits in its own try, so one failing call does not stop the others. The
        // lock-task list is emptied and its features set to 0.
        if (!isAdminMode()) return ReleaseResult(false, "Admin-Modus erforderlich")
        if (!isDeviceOwner()) return ReleaseResult(false, "Device Owner fehlt – Neu-Provisionierung erforderlich")
        try { stopLockTaskIfNeeded(activity) } catch (_: Exception) {}
        try { dpm.setStatusBarDisabled(admin, false) } catch (_: Exception) {}
        try { dpm.setKeyguardDisabled(admin, false) } catch (_: Exception) {}
        // Removes default-activity choices set by this package, such as a forced home screen.
        try { dpm.clearPackagePersistentPreferredActivities(admin, context.packageName) } catch (_: Exception) {}
        try { dpm.setLockTaskPackages(admin, emptyArray()) } catch (_: Exception) {}
        try { dpm.setLockTaskFeatures(admin, 0) } catch (_: Exception) {}
        // Removing admin_until here also ends the current admin session.
        prefs.edit()
            .putBoolean("kiosk_enabled", false)
            .remove("admin_until")
            .remove("maintenance_until")
            .remove("maintenance_active")
            .apply()
        @Suppress("DEPRECATION")
        activity.window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_VISIBLE
        return ReleaseResult(
            true,
            "Aus WALTRONE ausgetragen. Device Owner bleibt erhalten; Re-Enrollment per QR ist möglich."
        )
    }

    /**
     * Runs the same teardown as enterDeprovisionedState, also lifts the date/time and locale
     * restrictions, then gives up device ownership.
     */
    fun releaseDeviceOwnerForTesting(activity: Activity): ReleaseResult {
        if (!isAdminMode()) return ReleaseResult(false, "Admin-Modus erforderlich")
        if (!isDeviceOwner()) return ReleaseResult(false, "WALTRONE ist auf diesem Gerät kein Device Owner")

        try { stopLockTaskIfNeeded(activity) } catch (_: Exception) {}
        try { dpm.setStatusBarDisabled(admin, false) } catch (_: Exception) {}
        try { dpm.setKeyguardDisabled(admin, false) } catch (_: Exception) {}
        try { dpm.clearPackagePersistentPreferredActivities(admin, context.packageName) } catch (_: Exception) {}
        try { dpm.setLockTaskPackages(admin, emptyArray()) } catch (_: Exception) {}
        try { dpm.setLockTaskFeatures(admin, 0) } catch (_: Exception) {}
        try { dpm.clearUserRestriction(admin, UserManager.DISALLOW_CONFIG_DATE_TIME) } catch (_: Exception) {}
        try { dpm.clearUserRestriction(admin, UserManager.DISALLOW_CONFIG_LOCALE) } catch (_: Exception) {}
        prefs.edit()
            .putBoolean("kiosk_enabled", false)
            .remove("admin_until")
            .remove("maintenance_until")
            .remove("maintenance_active")
            .apply()
        @Suppress("DEPRECATION")
        activity.window.decorView.systemUiVisibility =
            android.view.View.SYSTEM_UI_FLAG_VISIBLE

        return try {
            dpm.clearDeviceOwnerApp(context.packageName)
            // Checks ownership again after clearing, because only this re-check shows whether the
            // release took effect.
            if (dpm.isDeviceOwnerApp(context.packageName)) {
                ReleaseResult(false, "Device Owner konnte nicht entfernt werden")
            } else {
                try {
                    // The admin receiver is removed only once ownership is gone.
                    if (dpm.isAdminActive(admin)) dpm.removeActiveAdmin(admin)
                } catch (_: Exception) {
                }
                // Nur Server und Gerätename bleiben erhalten; alle übrigen Einstellungen werden gelöscht.
                val server = prefs.getString("server", "").orEmpty()
                val name = prefs.getString("device_name", "").orEmpty()
                // Editor.clear is applied before the puts of the same editor, so only server,
                // device name and the deprovisioned marker with its timestamp remain.
                prefs.edit()
                    .clear()
                    .putString("server", server)
                    .putString("device_name", name)
                    .putBoolean("deprovisioned", true)
                    .putLong("deprovisioned_local_at", System.currentTimeMillis())
                    .apply()
                ReleaseResult(
                    true,
                    "Device Owner entfernt. WALTRONE bleibt installiert und wartet auf ein neues Enrollment."
                )
            }
        } catch (error: Exception) {
            // The error text carries the exception class and message, with "unbekannt" when the
            // message is null.
            ReleaseResult(
                false,
                "Freigabe fehlgeschlagen: ${error.javaClass.simpleName}: ${error.message ?: "unbekannt"}"
            )
        }
    }

    /**
     * Asks the system to uninstall this app, which the user has to confirm; there is no admin-mode
     * check here.
     */
    fun requestSelfUninstall(activity: Activity) {
        try {
            activity.startActivity(
                Intent(Intent.ACTION_DELETE).setData(Uri.parse("package:${context.packageName}"))
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Launches only packages listed in allowedApps. Returns false when the package is not listed,
     * has no launcher intent, or the start throws.
     */
    fun launchAllowedApp(activity: Activity, packageName: String): Boolean {
        if (allowedApps().none { it.packageName == packageName }) return false
        return try {
            val launch = context.packageManager.getLaunchIntentForPackage(packageName) ?: return false
            activity.startActivity(launch)
            true
        } catch (_: Exception) {
            false
        }
    }

    fun openWebLink(activity: Activity, link: WebLink) {
        // In an active device-owner kiosk, or when the default-viewer option is set, links always
        // open in the in-app WebView.
        if (agentDefaultViewer() || (isDeviceOwner() && isKioskEnabled())) {
            activity.startActivity(Intent(activity, WebViewActivity::class.java).apply {
                putExtra("url", link.url)
                putExtra("label", link.label)
            })
            return
        }
        try {
            // Otherwise an external handler is tried first, and the WebView is the fallback when
            // no activity can take the link.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.url)))
        } catch (_: Exception) {
            activity.startActivity(Intent(activity, WebViewActivity::class.java).apply {
                putExtra("url", link.url)
                putExtra("label", link.label)
            })
        }
    }

    /**
     * A missing or malformed JSON string yields an empty list. Entries that are not objects, or
     * whose package is blank or this app itself, are skipped.
     */
    fun allowedApps(): List<LauncherApp> {
        val raw = prefs.getString("allowed_apps_json", "[]") ?: "[]"
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { index ->
                val o: JSONObject = arr.optJSONObject(index) ?: return@mapNotNull null
                val packageName = o.optString("package_name").trim()
                if (packageName.isBlank() || packageName == context.packageName) return@mapNotNull null
                // The package name stands in as the label only when "label" is absent or JSON
                // null; a present empty string stays empty.
                val label = if (o.has("label") && !o.isNull("label")) {
                    o.optString("label", "").trim()
                } else {
                    packageName
                }
                // The position defaults to the array index and is clamped to 0..199, so an entry
                // with position 500 sorts at 199. sortedBy is stable, so entries with the same
                // position keep their array order.
                LauncherApp(
                    packageName,
                    label,
                    o.optInt("position", index).coerceIn(0, 199),
                    o.optString("icon_url", "").takeIf { it.isNotBlank() },
                    o.optInt("icon_revision", 0)
                )
            }.sortedBy { it.position }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun webLinks(): List<WebLink> {
        val raw = prefs.getString("web_links_json", "[]") ?: "[]"
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { index ->
                val item = arr.optJSONObject(index) ?: return@mapNotNull null
                val label = item.optString("label", "").trim()
                // An entry whose URL normalizeWebUrl rejects with null is dropped.
                val url = normalizeWebUrl(item.optString("url").trim())
                // optString uses the fallback only when the key is absent; ifBlank also covers an
                // empty key, so index 3 gets "link-3" in both cases.
                val key = item.optString("item_key", "link-$index").ifBlank { "link-$index" }
                if (url == null) null else WebLink(
                    key,
                    label,
                    url,
                    item.optInt("position", index).coerceIn(0, 199),
                    item.optString("icon_url", "").takeIf { it.isNotBlank() },
                    item.optInt("icon_revision", 0)
                )
            }.sortedBy { it.position }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Defaults to 5 columns and clamps to 3..8, so a stored 10 gives 8.
     */
    fun launcherColumns(): Int = prefs.getInt("launcher_columns", 5).coerceIn(3, 8)

    fun launcherCompactTiles(): Boolean = prefs.getBoolean("launcher_compact_tiles", true)

    fun smartControlSeparatePage(): Boolean = prefs.getBoolean("smart_control_separate_page", false)
}
