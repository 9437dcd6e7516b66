/*
 * Reads kiosk, header, status, policy and device settings from SharedPreferences, with each getter
 * supplying its own default when a key is absent. A few members do more than read: the launcher
 * icon size is checked against fixed names or a "dp:" range, the setup wallpaper falls back to a
 * bundled drawable, and rotation is written to Settings.System, with the stored preference rolled
 * back if that write fails. Home-app detection resolves the home intent first and asks RoleManager
 * only when that answer is inconclusive. Several flags are combined with admin, maintenance,
 * device-owner and user-lock checks declared elsewhere in the class.
 */
package com.example.mdmagent

import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.os.Build
import android.provider.Settings
import android.view.Surface
import android.view.WindowManager
import android.widget.ImageView
import java.io.File

// This file is an excerpt of the KioskManager class. It holds the preference-backed
// settings readers for the launcher, wallpaper, rotation, header, status, policy and
// kiosk options, plus the home-app check and the settings navigation helper.
// Members of the class used here but declared elsewhere:
//   fun isAdminMode(): Boolean
//   fun isMaintenanceMode(): Boolean
//   fun isUserLockActive(): Boolean
//   fun isDeviceOwner(): Boolean
//   private fun launcherIconFile(kind: String, key: String): File
//   private fun isInLockTask(): Boolean
//   class ReleaseResult
class KioskManager(
    private val context: Context,
    private val prefs: SharedPreferences,
    private val setupWallpaperFile: File
) {
    /**
     * Holds the last diagnostic code recorded by recordNativeQuickSettingsState, so a repeated
     * state is logged only once.
     */
    private var lastNativeQuickSettingsDiagnostic: String? = null

    /**
     * Returns one of the four named sizes, or a "dp:N" value when N parses as an integer from 36
     * to 200 inclusive. Anything else becomes "normal". For example, "dp:48" is kept, while
     * "dp:20" and "dp:abc" both give "normal", because a null from toIntOrNull is never in the
     * range.
     */
    fun launcherIconSize(): String {
        val raw = prefs.getString("launcher_icon_size", "normal") ?: "normal"
        return setOf("small", "normal", "large", "extra").firstOrNull { it == raw }
            ?: if (raw.startsWith("dp:") && raw.substringAfter("dp:").toIntOrNull() in 36..200) raw else "normal"
    }

    /**
     * The URL only gates the lookup: a null or blank URL returns null without touching disk.
     * Otherwise the cached file for kind and key is decoded, and an unreadable file or any
     * exception also yields null.
     */
    fun launcherIcon(kind: String, key: String, iconUrl: String?): Bitmap? {
        if (iconUrl.isNullOrBlank()) return null
        return try { BitmapFactory.decodeFile(launcherIconFile(kind, key).absolutePath) } catch (_: Exception) { null }
    }

    fun profileName(): String? = prefs.getString("profile_name", null)

    /** Zeigt das Setup-Wallpaper an, sonst das Standardbild. */
    fun applySetupWallpaperImage(target: ImageView) {
        // When no setup wallpaper has been stored, the bundled drawable is shown straight away.
        if (!setupWallpaperFile.exists()) {
            target.setImageResource(R.drawable.waltrone_waiting_wallpaper)
            return
        }
        try {
            val bmp = BitmapFactory.decodeFile(setupWallpaperFile.absolutePath)
            // decodeFile returns null for data it cannot decode, so a null result and a thrown
            // exception both end on the same bundled drawable.
            if (bmp != null) target.setImageBitmap(bmp) else target.setImageResource(R.drawable.waltrone_waiting_wallpaper)
        } catch(_:Exception) { target.setImageResource(R.drawable.waltrone_waiting_wallpaper) }
    }

    /**
     * Returns -1 when no revision has been stored.
     */
    fun wallpaperAppliedRevision(): Int = prefs.getInt("wallpaper_applied_revision", -1)
    fun wallpaperStatus(): String = prefs.getString("wallpaper_status", "Noch nicht synchronisiert") ?: ""

    /**
     * A blank stored name counts as absent. The fallback joins manufacturer and model with a
     * hyphen, for example "Maker-Model".
     */
    fun deviceName(): String {
        val stored = prefs.getString("device_name", null)?.takeIf { it.isNotBlank() }
        return stored ?: listOf(Build.MANUFACTURER, Build.MODEL).joinToString("-")
    }

    /**
     * These defaults apply only when the key is missing. Stored values are returned without
     * clamping.
     */
    fun mediaVolumePercent(): Int = prefs.getInt("media_volume_percent", 70)
    fun brightnessPercent(): Int = prefs.getInt("brightness_percent", 80)
    fun screenTimeoutSeconds(): Int = prefs.getInt("screen_timeout_seconds", 300)
    fun stayAwakeWhilePlugged(): Boolean = prefs.getBoolean("stay_awake_while_plugged", true)
    fun autoRotateEnabled(): Boolean = prefs.getBoolean("auto_rotate_enabled", false)

    /**
     * Computes the USER_ROTATION value that shows the display in portrait. It infers the natural
     * orientation by comparing the rotation with the real size. On a natural-landscape tablet at
     * ROTATION_0 with a size of 1920x1080, naturalIsLandscape is true and the result is
     * ROTATION_90. At ROTATION_90 already showing 1080x1920, the current rotation is kept. On a
     * natural-portrait phone the result is ROTATION_0, or ROTATION_180 if it is currently upside
     * down.
     */
    private fun portraitSystemRotation(): Int {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val rotation = display.rotation
        val size = Point()
        display.getRealSize(size)
        val naturalLandscape = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270
        val currentLandscape = size.x > size.y
        val naturalIsLandscape = if (naturalLandscape) !currentLandscape else currentLandscape
        return when {
            naturalIsLandscape -> if (!currentLandscape && naturalLandscape) rotation else Surface.ROTATION_90
            rotation == Surface.ROTATION_180 -> Surface.ROTATION_180
            else -> Surface.ROTATION_0
        }
    }

    /**
     * When disabling, USER_ROTATION is pinned to portrait first. If that write fails, the
     * accelerometer setting is left untouched and false is returned. Enabling writes only
     * ACCELEROMETER_ROTATION.
     */
    @Suppress("DEPRECATION")
    private fun applyRotationPreference(enabled: Boolean): Boolean {
        val resolver = context.contentResolver
        if (!enabled && !Settings.System.putInt(resolver, Settings.System.USER_ROTATION, portraitSystemRotation())) return false
        return Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, if (enabled) 1 else 0)
    }

    /**
     * The system accelerometer flag decides. The stored preference is used as the default when the
     * setting is missing, and on an exception the preference alone decides.
     */
    @Suppress("DEPRECATION")
    fun rotationLocked(): Boolean {
        return try {
            val default = if (autoRotateEnabled()) 1 else 0
            Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, default) == 0
        } catch (_: Exception) { !autoRotateEnabled() }
    }

    fun agentDefaultViewer(): Boolean = prefs.getBoolean("agent_default_viewer", true)

    /**
     * Requires admin mode outside maintenance and the "modify system settings" grant. The
     * preference is committed synchronously before the system write, so a failed commit returns
     * with nothing changed. If the system write fails or throws, the previous value is restored.
     * The status text is updated only on success.
     */
    fun setAutoRotateFromAdmin(enabled: Boolean): ReleaseResult {
        if (!isAdminMode() || isMaintenanceMode()) return ReleaseResult(false, "Admin-Modus erforderlich")
        if (!Settings.System.canWrite(context)) return ReleaseResult(false, "Berechtigung 'Systemeinstellungen ändern' fehlt")
        val previous = autoRotateEnabled()
        if (!prefs.edit().putBoolean("auto_rotate_enabled", enabled).commit()) {
            return ReleaseResult(false, "Auto-Drehen-Einstellung konnte nicht gespeichert werden")
        }
        return try {
            if (applyRotationPreference(enabled)) {
                prefs.edit()
                    .putString("auto_rotate_status", if (enabled) "Aktiviert (Admin)" else "Hochformat gesperrt (Admin)")
                    .apply()
                ReleaseResult(true, if (enabled) "Auto-Drehen aktiviert" else "Hochformat fest eingestellt")
            } else {
                prefs.edit().putBoolean("auto_rotate_enabled", previous).apply()
                ReleaseResult(false, "Android hat die Drehung nicht vollstaendig uebernommen")
            }
        } catch (e: Exception) {
            prefs.edit().putBoolean("auto_rotate_enabled", previous).apply()
            ReleaseResult(false, "Auto-Drehen konnte nicht geaendert werden: ${e.javaClass.simpleName}")
        }
    }

    fun autoRotateStatus(): String = prefs.getString("auto_rotate_status", "Noch nicht angewendet") ?: ""

    @Suppress("DEPRECATION")
    fun autoRotateApplied(): Boolean? {
        if (!Settings.System.canWrite(context)) return null
        return try {
            val current = Settings.System.getInt(context.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1) != 0
            val expected = autoRotateEnabled()
            if (expected) current else !current && Settings.System.getInt(context.contentResolver, Settings.System.USER_ROTATION, -1) == portraitSystemRotation()
        } catch (_: Exception) { null }
    }

    fun localeTag(): String = prefs.getString("profile_locale", "de-DE") ?: ""
    fun timezoneId(): String = prefs.getString("profile_timezone", "Europe/Berlin") ?: ""

    /**
     * Missing keys default to a blocked status bar, no power or quick menu, and Android settings
     * allowed.
     */
    fun blockStatusBar(): Boolean = prefs.getBoolean("kiosk_block_status_bar", true)
    fun allowPowerMenu(): Boolean = prefs.getBoolean("kiosk_allow_power_menu", false)
    fun allowQuickMenu(): Boolean = prefs.getBoolean("kiosk_allow_quick_menu", false)
    fun allowAndroidSettings(): Boolean = prefs.getBoolean("kiosk_allow_android_settings", true)
    fun nativeQuickSettingsRequested(): Boolean = prefs.getBoolean("kiosk_native_quick_settings", false)

    /**
     * All five conditions must hold, so native quick settings are off whenever the user lock or
     * maintenance mode is active, even if requested.
     */
    fun nativeQuickSettingsMode(): Boolean = isDeviceOwner() && isKioskEnabled() && nativeQuickSettingsRequested() && !isUserLockActive() && !isMaintenanceMode()

    fun showWaltroneHeader(): Boolean = prefs.getBoolean("kiosk_show_waltrone_header", true)
    fun showHttpsIndicator(): Boolean = prefs.getBoolean("kiosk_show_https_indicator", true)
    fun groupName(): String? = prefs.getString("group_name", null)
    fun showHeaderDate(): Boolean = prefs.getBoolean("kiosk_show_date", true)
    fun showHeaderTime(): Boolean = prefs.getBoolean("kiosk_show_time", true)
    fun showHeaderSeconds(): Boolean = prefs.getBoolean("kiosk_show_seconds", true)
    fun showHeaderDeviceName(): Boolean = prefs.getBoolean("kiosk_show_device_name", true)
    fun showHeaderWifi(): Boolean = prefs.getBoolean("kiosk_show_wifi", false)
    fun showHeaderProfileName(): Boolean = prefs.getBoolean("kiosk_show_profile_name", true)
    fun showHeaderBattery(): Boolean = prefs.getBoolean("kiosk_show_battery", true)

    fun statusIconsEnabled(): Boolean = prefs.getBoolean("kiosk_status_enabled", true)
    fun showStatusServer(): Boolean = prefs.getBoolean("kiosk_status_show_server", true)
    fun showStatusMute(): Boolean = prefs.getBoolean("kiosk_status_show_mute", true)
    fun showStatusRotation(): Boolean = prefs.getBoolean("kiosk_status_show_rotation", true)
    fun showStatusUpdate(): Boolean = prefs.getBoolean("kiosk_status_show_update", true)

    fun infoShowAdb(): Boolean = prefs.getBoolean("kiosk_info_show_adb", true)
    fun infoShowMicrophone(): Boolean = prefs.getBoolean("kiosk_info_show_microphone", true)
    fun infoShowLocation(): Boolean = prefs.getBoolean("kiosk_info_show_location", true)
    fun infoShowUsb(): Boolean = prefs.getBoolean("kiosk_info_show_usb", true)
    fun infoShowBluetooth(): Boolean = prefs.getBoolean("kiosk_info_show_bluetooth", true)
    fun infoShowDeviceOwner(): Boolean = prefs.getBoolean("kiosk_info_show_device_owner", true)
    fun infoShowScreenTimeout(): Boolean = prefs.getBoolean("kiosk_info_show_screen_timeout", true)

    fun cameraPolicy(): String = prefs.getString("camera_policy", "user") ?: ""
    fun microphonePolicy(): String = prefs.getString("microphone_policy", "off") ?: ""
    fun locationPolicy(): String = prefs.getString("location_policy", "user") ?: ""
    fun usbDataEnabled(): Boolean = prefs.getBoolean("usb_data_enabled", false)
    fun bluetoothEnabled(): Boolean = prefs.getBoolean("bluetooth_enabled", false)

    /**
     * A blank stored value is also normalized to "user", not just a missing key.
     */
    fun nfcPolicy(): String = (prefs.getString("nfc_policy", "user") ?: "").ifBlank { "user" }
    fun uwbPolicy(): String = (prefs.getString("uwb_policy", "user") ?: "").ifBlank { "user" }
    fun threadPolicy(): String = (prefs.getString("thread_policy", "user") ?: "").ifBlank { "user" }
    fun nfcPolicyStatus(): String = prefs.getString("nfc_policy_status", "Noch nicht angewendet") ?: ""
    fun uwbPolicyStatus(): String = prefs.getString("uwb_policy_status", "Noch nicht angewendet") ?: ""
    fun threadPolicyStatus(): String = prefs.getString("thread_policy_status", "Noch nicht angewendet") ?: ""

    fun audioEnabled(): Boolean = prefs.getBoolean("audio_enabled", true)
    fun remotePhotoAllowed(): Boolean = prefs.getBoolean("remote_photo_allowed", false)
    fun showCameraButton(): Boolean = prefs.getBoolean("kiosk_show_camera_button", false)

    fun downloadsAutoEnabled(): Boolean = prefs.getBoolean("kiosk_downloads_auto_enabled", false)
    /**
     * When automatic downloads are on, the manual tile flag is ignored and the tile follows the
     * RemoteFiles check on downloaded files.
     */
    fun showDownloadsTile(): Boolean = if (downloadsAutoEnabled()) RemoteFiles.hasWaltroneOwnedDownloads(context) else prefs.getBoolean("kiosk_show_downloads_tile", false)
    fun downloadsEditEnabled(): Boolean = prefs.getBoolean("kiosk_downloads_edit_enabled", true)
    fun systemUpdateProfileMode(): String = prefs.getString("system_update_profile_mode", "windowed") ?: ""
    fun systemUpdateUserAllowed(): Boolean = prefs.getBoolean("system_update_user_allowed", true)
    fun systemUpdateMaintenanceEnabled(): Boolean = prefs.getBoolean("system_update_maintenance_enabled", true)
    fun systemUpdateAutoReboot(): Boolean = prefs.getBoolean("system_update_auto_reboot", true)
    /**
     * The title falls back to its default for a missing, null or blank value. The text and colour
     * getters fall back only for a missing key.
     */
    fun systemUpdateMaintenanceTitle(): String = prefs.getString("system_update_maintenance_title", "Wartung läuft")?.ifBlank { "Wartung läuft" } ?: "Wartung läuft"
    fun systemUpdateMaintenanceText(): String = prefs.getString("system_update_maintenance_text", "NORVANTA installiert gerade ein Systemupdate. Das Gerät kann automatisch neu starten.") ?: ""
    fun systemUpdateMaintenanceBgColor(): String = prefs.getString("system_update_maintenance_bg_color", "#0f172a") ?: ""
    fun systemUpdateMaintenanceTextColor(): String = prefs.getString("system_update_maintenance_text_color", "#ffffff") ?: ""

    fun lockscreenEnabled(): Boolean = prefs.getBoolean("kiosk_lockscreen_enabled", false)
    fun showSyncButton(): Boolean = prefs.getBoolean("kiosk_show_sync_button", true)
    fun showAdminButton(): Boolean = prefs.getBoolean("kiosk_show_admin_button", true)
    fun showInfoButton(): Boolean = prefs.getBoolean("kiosk_show_info_button", true)
    fun allowUiRebuild(): Boolean = prefs.getBoolean("kiosk_allow_ui_rebuild", true)
    fun showCloseAppsButton(): Boolean = prefs.getBoolean("kiosk_show_close_apps_button", true)
    fun showTitle(): Boolean = prefs.getBoolean("kiosk_show_title", false)
    fun showNavigationBar(): Boolean = prefs.getBoolean("kiosk_show_navigation_bar", true)
    /**
     * Any stored value other than the three accepted modes collapses to "auto".
     */
    fun androidTaskbarMode(): String = prefs.getString("kiosk_android_taskbar_mode", "auto")
        ?.takeIf { it in setOf("auto", "show", "hide") } ?: "auto"
    fun allowOverview(): Boolean = prefs.getBoolean("kiosk_allow_overview", true)
    fun allowHome(): Boolean = prefs.getBoolean("kiosk_allow_home", true)
    fun allowBack(): Boolean = prefs.getBoolean("kiosk_allow_back", true)

    fun mdmCreator(): String = prefs.getString("mdm_creator", "") ?: ""
    fun mdmWebsite(): String = prefs.getString("mdm_website", "") ?: ""

    fun maintenanceAllowed(): Boolean = prefs.getBoolean("maintenance_allowed", true)
    /**
     * Clamped to between 60 and 86400 seconds: for example, a stored 30 gives 60 and a stored
     * 100000 gives 86400.
     */
    fun maintenanceTimeoutSeconds(): Int = prefs.getInt("maintenance_timeout_seconds", 900).coerceIn(60, 86400)

    fun isKioskEnabled(): Boolean = prefs.getBoolean("kiosk_enabled", false)
    /**
     * The default depends on device-owner status at call time and is used only when no mode has
     * been stored.
     */
    fun managementMode(): String = prefs.getString("management_mode", if (isDeviceOwner()) "device_owner" else "agent") ?: ""
    /**
     * A soft kiosk is a kiosk running without device-owner rights.
     */
    fun isSoftKiosk(): Boolean = isKioskEnabled() && !isDeviceOwner()

    /**
     * Resolves the home intent first. If it resolves to this package, the result is true, and any
     * other concrete package means false. A null result, from no resolution or an exception, or
     * the system package "android", which is returned when no default is chosen, falls through to
     * the RoleManager home-role check. That check returns false if it throws.
     */
    fun isWaltroneDefaultHome(): Boolean {
        val currentHome = try {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            context.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
        } catch (_: Exception) { null }
        if (currentHome == context.packageName) return true
        if (currentHome != null && currentHome != "android") return false
        return try {
            context.getSystemService(RoleManager::class.java)?.isRoleHeld(RoleManager.ROLE_HOME) == true
        } catch (_: Exception) { false }
    }

    fun isLockTaskCurrentlyActive(): Boolean = isInLockTask()

    /**
     * Deduplicates on the code only: a repeated code with a different message is not recorded
     * again.
     */
    private fun recordNativeQuickSettingsState(code: String, message: String) {
        if (lastNativeQuickSettingsDiagnostic == code) return
        lastNativeQuickSettingsDiagnostic = code
        LocalDiagnostics.record(context, code, message)
    }

    /**
     * Falls back to the general settings screen if the home settings screen cannot be started. The
     * fallback is not guarded, so its exception reaches the caller.
     */
    fun openHomeSettings(activity: Activity) {
        try {
            activity.startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
        } catch (_: Exception) {
            activity.startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

}
