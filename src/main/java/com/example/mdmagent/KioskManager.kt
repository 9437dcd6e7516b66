/*
 * Stores a device-management policy in the private "mdm" SharedPreferences and turns it into
 * DevicePolicyManager settings and per-activity window state. savePolicy writes every policy value
 * in one editor batch, clamping or normalising some of them. It then applies managed settings, the
 * update policy and asset syncs, and ends with applyDevicePolicy. applyDevicePolicy acts
 * device-wide: HOME preference, lock task packages and status bar. applyActivityState acts on one
 * activity: orientation, keep-screen-on, starting or stopping lock task, and system UI. Both
 * resolve state in a similar priority: Android setup incomplete, then user lock, then maintenance
 * mode, then whether kiosk is enabled. adminPinRetryAfterSeconds reads a PIN lockout timestamp
 * from the same preferences.
 */
package com.example.mdmagent

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.WallpaperManager
import android.app.admin.DevicePolicyManager
import android.app.admin.SystemUpdatePolicy
import android.app.role.RoleManager
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.location.LocationManager
import android.media.AudioManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.view.Surface
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.ImageView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Calendar
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Preference keys for the admin PIN and the admin and maintenance windows. The _UNTIL keys hold
 * end times in epoch milliseconds, and 0 or a missing key means no window.
 */
private const val ADMIN_PIN_HASH = "admin_pin_hash"
private const val ADMIN_PIN_SALT = "admin_pin_salt"
private const val ADMIN_UNTIL = "admin_until"
private const val MAINTENANCE_UNTIL = "maintenance_until"
private const val MAINTENANCE_ACTIVE = "maintenance_active"

/**
 * Preference keys for the user lock: salt and hash are stored as Base64 strings and the iteration
 * count as an Int.
 */
private const val USER_LOCK_ACTIVE = "user_lock_active"
private const val USER_LOCK_PIN_SALT = "user_lock_pin_salt"
private const val USER_LOCK_PIN_HASH = "user_lock_pin_hash"
private const val USER_LOCK_PIN_ITERATIONS = "user_lock_pin_iterations"
/**
 * Used by verifyUserLockPin only when a hash is stored without a count, since activateUserLock
 * writes all three values together.
 */
private const val DEFAULT_PIN_ITERATIONS = 150_000

/**
 * Every field below is derived from the single Context at construction, so one instance always
 * targets the same preferences, admin component and files.
 */
class KioskManager(
    private val context: Context,
) {
    /**
     * Shared store for this class: savePolicy writes it, and the is/show getters used by the apply
     * methods read it back, as do the PIN lockout keys.
     */
    private val prefs = context.getSharedPreferences("mdm", Context.MODE_PRIVATE)
    private val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    /**
     * Admin identity passed to every DevicePolicyManager call here; calls that need device owner
     * rights fail when the app is not owner, which is why those calls are wrapped in try blocks or
     * guarded by isDeviceOwner().
     */
    private val admin = ComponentName(context, MdmDeviceAdminReceiver::class.java)
    /**
     * The activity registered as the persistent HOME target when kiosk mode is enabled.
     */
    private val activityComponent = ComponentName(context, MainActivity::class.java)
    /**
     * Image files at fixed names in the app-private files directory, one per image kind, so each
     * keeps a stable path between calls.
     */
    private val wallpaperFile = File(context.filesDir, "waltrone_wallpaper.png")
    private val setupWallpaperFile = File(context.filesDir, "waltrone_setup_wallpaper.png")
    private val updateMaintenanceWallpaperFile = File(context.filesDir, "waltrone_update_maintenance_wallpaper.png")
    private val updateMaintenanceLogoFile = File(context.filesDir, "waltrone_update_maintenance_logo.png")
    private var lastNativeQuickSettingsDiagnostic: String? = null
    /**
     * Failure limit and lock length for admin PIN entry; 60_000L milliseconds is one minute.
     */
    private val adminPinMaxFailures = 5
    private val adminPinLockMillis = 60_000L

    /**
     * Parameters map one-to-one onto preference keys. Only a few are changed before storing:
     * volume 0..100, brightness 1..100, screen timeout 0..86400 s, maintenance timeout 60..86400
     * s, columns 3..8 and update window minutes 0..1439 (the minutes of one day). For example,
     * launcherColumns 12 is stored as 8. Icon size and taskbar mode fall back to "normal" and
     * "auto" when the value is not recognised.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun savePolicy(
        deviceName: String?,
        enabled: Boolean,
        managementMode: String,
        pinSalt: String?,
        pinHash: String?,
        iterations: Int,
        timeoutSeconds: Int,
        updatedAt: String?,
        profileName: String?,
        groupName: String?,
        allowedAppsJson: String,
        webLinksJson: String,
        mediaVolumePercent: Int,
        brightnessPercent: Int,
        screenTimeoutSeconds: Int,
        stayAwakeWhilePlugged: Boolean,
        autoRotateEnabled: Boolean,
        agentDefaultViewer: Boolean,
        wallpaperUrl: String?,
        wallpaperRevision: Int,
        setupWallpaperUrl: String?,
        setupWallpaperRevision: Int,
        localeTag: String,
        timezoneId: String,
        lockLocale: Boolean,
        lockDateTime: Boolean,
        blockStatusBar: Boolean,
        allowPowerMenu: Boolean,
        allowQuickMenu: Boolean,
        allowAndroidSettings: Boolean,
        nativeQuickSettings: Boolean,
        maintenanceAllowed: Boolean,
        maintenanceTimeoutSeconds: Int,
        launcherColumns: Int,
        launcherCompactTiles: Boolean,
        smartControlSeparatePage: Boolean,
        launcherIconSize: String,
        showWaltroneHeader: Boolean,
        showHttpsIndicator: Boolean,
        showDeviceInfoHeader: Boolean,
        showHeaderDate: Boolean,
        showHeaderTime: Boolean,
        showHeaderSeconds: Boolean,
        showHeaderDeviceName: Boolean,
        showHeaderWifi: Boolean,
        showHeaderProfileName: Boolean,
        showHeaderBattery: Boolean,
        statusIconsEnabled: Boolean,
        showStatusServer: Boolean,
        showStatusMute: Boolean,
        showStatusRotation: Boolean,
        showStatusUpdate: Boolean,
        infoShowAdb: Boolean,
        infoShowMicrophone: Boolean,
        infoShowLocation: Boolean,
        infoShowUsb: Boolean,
        infoShowBluetooth: Boolean,
        infoShowDeviceOwner: Boolean,
        infoShowScreenTimeout: Boolean,
        cameraPolicy: String,
        microphonePolicy: String,
        locationPolicy: String,
        usbDataEnabled: Boolean,
        bluetoothEnabled: Boolean,
        nfcPolicy: String,
        uwbPolicy: String,
        threadPolicy: String,
        audioEnabled: Boolean,
        remotePhotoAllowed: Boolean,
        showCameraButton: Boolean,
        showDownloadsTile: Boolean,
        downloadsAutoEnabled: Boolean,
        downloadsEditEnabled: Boolean,
        systemUpdateMode: String,
        systemUpdateWindowStartMinutes: Int,
        systemUpdateWindowEndMinutes: Int,
        systemUpdateUserAllowed: Boolean,
        systemUpdateMaintenanceEnabled: Boolean,
        systemUpdateAutoReboot: Boolean,
        systemUpdateMaintenanceTitle: String,
        systemUpdateMaintenanceText: String,
        systemUpdateMaintenanceBgColor: String,
        systemUpdateMaintenanceTextColor: String,
        systemUpdateMaintenanceWallpaperUrl: String?,
        systemUpdateMaintenanceWallpaperRevision: Int,
        systemUpdateMaintenanceLogoUrl: String?,
        systemUpdateMaintenanceLogoRevision: Int,
        lockscreenEnabled: Boolean,
        showSyncButton: Boolean,
        showAdminButton: Boolean,
        showInfoButton: Boolean,
        allowUiRebuild: Boolean,
        showCloseAppsButton: Boolean,
        showTitle: Boolean,
        showNavigationBar: Boolean,
        androidTaskbarMode: String,
        allowOverview: Boolean,
        allowHome: Boolean,
        allowBack: Boolean,
        mdmCreator: String,
        mdmWebsite: String,
    ) {
        // The batch is committed with apply(). SharedPreferences updates its in-memory values at
        // once, so the apply and sync calls after it already read the new policy even though the
        // disk write is asynchronous.
        prefs.edit()
            .putString("device_name", deviceName)
            .putBoolean("kiosk_enabled", enabled)
            .putString("management_mode", managementMode)
            .putString(ADMIN_PIN_SALT, pinSalt)
            .putString(ADMIN_PIN_HASH, pinHash)
            .putInt("admin_pin_iterations", iterations)
            .putInt("admin_timeout_seconds", timeoutSeconds)
            .putString("policy_updated_at", updatedAt)
            .putString("profile_name", profileName)
            .putString("group_name", groupName)
            .putString("allowed_apps_json", allowedAppsJson)
            .putString("web_links_json", webLinksJson)
            .putInt("media_volume_percent", mediaVolumePercent.coerceIn(0, 100))
            .putInt("brightness_percent", brightnessPercent.coerceIn(1, 100))
            .putInt("screen_timeout_seconds", screenTimeoutSeconds.coerceIn(0, 86400))
            .putBoolean("stay_awake_while_plugged", stayAwakeWhilePlugged)
            .putBoolean("auto_rotate_enabled", autoRotateEnabled)
            .putBoolean("agent_default_viewer", agentDefaultViewer)
            .putString("wallpaper_url", wallpaperUrl)
            .putInt("wallpaper_revision", wallpaperRevision)
            .putString("setup_wallpaper_url", setupWallpaperUrl)
            .putInt("setup_wallpaper_revision", setupWallpaperRevision)
            .putString("profile_locale", localeTag)
            .putString("profile_timezone", timezoneId)
            .putBoolean("profile_lock_locale", lockLocale)
            .putBoolean("profile_lock_date_time", lockDateTime)
            .putBoolean("kiosk_block_status_bar", blockStatusBar)
            .putBoolean("kiosk_allow_power_menu", allowPowerMenu)
            .putBoolean("kiosk_allow_quick_menu", allowQuickMenu)
            .putBoolean("kiosk_allow_android_settings", allowAndroidSettings)
            .putBoolean("kiosk_native_quick_settings", nativeQuickSettings)
            .putBoolean("maintenance_allowed", maintenanceAllowed)
            .putInt("maintenance_timeout_seconds", maintenanceTimeoutSeconds.coerceIn(60, 86400))
            .putInt("launcher_columns", launcherColumns.coerceIn(3, 8))
            .putBoolean("launcher_compact_tiles", launcherCompactTiles)
            .putBoolean("smart_control_separate_page", smartControlSeparatePage)
            // Icon size is a preset or "dp:<36..200>"; anything else falls back to "normal".
            .putString(
                "launcher_icon_size",
                if (launcherIconSize in setOf("small", "normal", "large", "extra")) {
                    launcherIconSize
                } else if (!launcherIconSize.startsWith("dp:")) {
                    "normal"
                } else {
                    // The number after "dp:" must parse and lie in 36..200, and then the original
                    // string is stored unchanged. For example, "dp:48" is kept, while "dp:20" (out
                    // of range) and "dp:abc" (not a number) both become "normal".
                    launcherIconSize.substringAfter("dp:").toIntOrNull()?.takeIf { it in 36..200 }
                        ?.let { launcherIconSize } ?: "normal"
                },
            )
            .putBoolean("kiosk_show_waltrone_header", showWaltroneHeader)
            .putBoolean("kiosk_show_https_indicator", showHttpsIndicator)
            .putBoolean("kiosk_show_device_info_header", showDeviceInfoHeader)
            .putBoolean("kiosk_show_date", showHeaderDate)
            .putBoolean("kiosk_show_time", showHeaderTime)
            .putBoolean("kiosk_show_seconds", showHeaderSeconds)
            .putBoolean("kiosk_show_device_name", showHeaderDeviceName)
            .putBoolean("kiosk_show_wifi", showHeaderWifi)
            .putBoolean("kiosk_show_profile_name", showHeaderProfileName)
            .putBoolean("kiosk_show_battery", showHeaderBattery)
            .putBoolean("kiosk_status_enabled", statusIconsEnabled)
            .putBoolean("kiosk_status_show_server", showStatusServer)
            .putBoolean("kiosk_status_show_mute", showStatusMute)
            .putBoolean("kiosk_status_show_rotation", showStatusRotation)
            .putBoolean("kiosk_status_show_update", showStatusUpdate)
            .putBoolean("kiosk_info_show_adb", infoShowAdb)
            .putBoolean("kiosk_info_show_microphone", infoShowMicrophone)
            .putBoolean("kiosk_info_show_location", infoShowLocation)
            .putBoolean("kiosk_info_show_usb", infoShowUsb)
            .putBoolean("kiosk_info_show_bluetooth", infoShowBluetooth)
            .putBoolean("kiosk_info_show_device_owner", infoShowDeviceOwner)
            .putBoolean("kiosk_info_show_screen_timeout", infoShowScreenTimeout)
            .putString("camera_policy", cameraPolicy)
            .putString("microphone_policy", microphonePolicy)
            .putString("location_policy", locationPolicy)
            .putBoolean("usb_data_enabled", usbDataEnabled)
            .putBoolean("bluetooth_enabled", bluetoothEnabled)
            .putString("nfc_policy", nfcPolicy)
            .putString("uwb_policy", uwbPolicy)
            .putString("thread_policy", threadPolicy)
            .putBoolean("audio_enabled", audioEnabled)
            .putBoolean("remote_photo_allowed", remotePhotoAllowed)
            .putBoolean("kiosk_show_camera_button", showCameraButton)
            .putBoolean("kiosk_show_downloads_tile", showDownloadsTile)
            .putBoolean("kiosk_downloads_auto_enabled", downloadsAutoEnabled)
            .putBoolean("kiosk_downloads_edit_enabled", downloadsEditEnabled)
            .putString("system_update_profile_mode", systemUpdateMode)
            .putInt("system_update_window_start_minutes", systemUpdateWindowStartMinutes.coerceIn(0, 1439))
            .putInt("system_update_window_end_minutes", systemUpdateWindowEndMinutes.coerceIn(0, 1439))
            .putBoolean("system_update_user_allowed", systemUpdateUserAllowed)
            .putBoolean("system_update_maintenance_enabled", systemUpdateMaintenanceEnabled)
            .putBoolean("system_update_auto_reboot", systemUpdateAutoReboot)
            .putString("system_update_maintenance_title", systemUpdateMaintenanceTitle)
            .putString("system_update_maintenance_text", systemUpdateMaintenanceText)
            .putString("system_update_maintenance_bg_color", systemUpdateMaintenanceBgColor)
            .putString("system_update_maintenance_text_color", systemUpdateMaintenanceTextColor)
            .putString("system_update_maintenance_wallpaper_url", systemUpdateMaintenanceWallpaperUrl)
            .putInt(
                "system_update_maintenance_wallpaper_revision",
                systemUpdateMaintenanceWallpaperRevision,
            )
            .putString("system_update_maintenance_logo_url", systemUpdateMaintenanceLogoUrl)
            .putInt("system_update_maintenance_logo_revision", systemUpdateMaintenanceLogoRevision)
            .putBoolean("kiosk_lockscreen_enabled", lockscreenEnabled)
            .putBoolean("kiosk_show_sync_button", showSyncButton)
            .putBoolean("kiosk_show_admin_button", showAdminButton)
            .putBoolean("kiosk_show_info_button", showInfoButton)
            .putBoolean("kiosk_allow_ui_rebuild", allowUiRebuild)
            .putBoolean("kiosk_show_close_apps_button", showCloseAppsButton)
            .putBoolean("kiosk_show_title", showTitle)
            .putBoolean("kiosk_show_navigation_bar", showNavigationBar)
            .putString(
                "kiosk_android_taskbar_mode",
                if (androidTaskbarMode in setOf("auto", "show", "hide")) androidTaskbarMode else "auto",
            )
            .putBoolean("kiosk_allow_overview", allowOverview)
            .putBoolean("kiosk_allow_home", allowHome)
            .putBoolean("kiosk_allow_back", allowBack)
            .putString("mdm_creator", mdmCreator)
            .putString("mdm_website", mdmWebsite)
            .apply()

        // Settings and update policy are only pushed once Android setup has finished; before that,
        // the values are just stored.
        if (isAndroidSetupComplete()) {
            applyManagedSettings()
            applyConfiguredSystemUpdatePolicy()
        }
        // The setup wallpaper is synced regardless of setup state, unlike the profile wallpaper
        // below.
        syncSetupWallpaperIfNeeded()
        if (isAndroidSetupComplete()) {
            // The profile wallpaper and maintenance assets are only synced after setup, and only
            // when a non-blank profile name was received.
            if (!profileName.isNullOrBlank()) {
                syncWallpaperIfNeeded()
                syncUpdateMaintenanceAssetsIfNeeded()
            }
        }
        syncLauncherIconsIfNeeded()
        // Called last so the device policy is derived from the values just saved. When the app is
        // owner and setup is complete, applyDevicePolicy runs applyManagedSettings and
        // applyConfiguredSystemUpdatePolicy again.
        applyDevicePolicy()
    }

    /**
     * Does nothing unless the app is device owner. Before setup completes it only releases kiosk
     * controls. Afterwards, user lock and maintenance mode each take precedence over the kiosk
     * branch and return early.
     */
    fun applyDevicePolicy() {
        if (!isDeviceOwner()) return
        if (!isAndroidSetupComplete()) {
            releaseKioskControlsForAndroidSetup()
            return
        }
        // These four run on every post-setup path, before user lock, maintenance or kiosk state is
        // considered.
        ensureRuntimePermissions()
        applyManagedSettings()
        applyConfiguredSystemUpdatePolicy()
        applyKeyguardPolicy()
        if (isUserLockActive()) {
            applyUserLockDevicePolicy()
            return
        }
        if (isMaintenanceMode()) {
            releaseKioskControlsForMaintenance()
            return
        }

        if (isKioskEnabled()) {
            // MAIN with the HOME and DEFAULT categories matches the launcher intent, so
            // registering it persistently makes MainActivity the HOME activity.
            val filter = IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            dpm.addPersistentPreferredActivity(admin, filter, activityComponent)
            applyLockTaskAllowlist()
            try {
                // The status bar is disabled only when blocking is requested and none of quick
                // menu, native quick settings or admin mode needs it. For example, blockStatusBar
                // true with admin mode active passes false and leaves the status bar usable.
                dpm.setStatusBarDisabled(
                    admin,
                    blockStatusBar() && !allowQuickMenu() && !nativeQuickSettingsMode() && !isAdminMode(),
                )
            } catch (_: Exception) {
            }
        } else {
            // Kiosk disabled: release status bar, HOME preference and lock task packages.
            try {
                // Each release step has its own try block, so a failure in one still lets the
                // others run.
                dpm.setStatusBarDisabled(admin, false)
            } catch (_: Exception) {
            }
            try {
                dpm.clearPackagePersistentPreferredActivities(admin, context.packageName)
            } catch (_: Exception) {
            }
            try {
                dpm.setLockTaskPackages(admin, emptyArray())
            } catch (_: Exception) {
            }
            // Admin mode survives kiosk shutdown only when the app is still device owner, the
            // "deprovisioned" flag is set and an admin PIN exists; in every other case it is
            // cleared.
            if (!isDeviceOwner() || !prefs.getBoolean("deprovisioned", false) || !hasAdminPin()) {
                clearAdminMode()
            }
        }
    }

    /**
     * Per-activity counterpart of applyDevicePolicy; it is meant to be called with the activity
     * that is currently shown. Until Android setup completes, it leaves lock task, drops
     * fullscreen and makes system UI visible, then returns before any kiosk handling.
     */
    fun applyActivityState(activity: Activity) {
        if (!isAndroidSetupComplete()) {
            if (isDeviceOwner()) {
                releaseKioskControlsForAndroidSetup()
            }
            stopLockTaskIfNeeded(activity)
            try {
                activity.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)
            } catch (_: Exception) {
            }
            try {
                @Suppress("DEPRECATION")
                activity.window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_VISIBLE
            } catch (_: Exception) {
            }
            return
        }
        // Auto-rotate lets the system choose; otherwise the activity is pinned to portrait. The
        // value is assigned only when it differs, so repeated calls leave the activity untouched.
        val targetOrientation = if (autoRotateEnabled()) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        if (activity.requestedOrientation != targetOrientation) {
            activity.requestedOrientation = targetOrientation
        }
        try {
            // A null receiver returns the last sticky battery intent without registering anything.
            // EXTRA_PLUGGED is 0 on battery, and a missing intent is also treated as 0. For
            // example, timeout 300 with stay-awake on keeps the screen on when charging from AC
            // and clears the flag once unplugged; timeout 0 always keeps it on.
            val batteryStatus = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val plugged = batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
            val keepAwake = screenTimeoutSeconds() == 0 || (stayAwakeWhilePlugged() && plugged != 0)
            if (keepAwake) {
                activity.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                activity.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        } catch (_: Exception) {
        }
        // Orientation and keep-screen-on apply to any activity; everything below needs device
        // owner rights.
        if (!isDeviceOwner()) return
        if (isUserLockActive()) {
            applyUserLockActivityState(activity)
            return
        }
        // Maintenance mode leaves lock task and shows the system bars, even if kiosk is enabled.
        if (isMaintenanceMode()) {
            stopLockTaskIfNeeded(activity)
            @Suppress("DEPRECATION")
            activity.window.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_VISIBLE
            return
        }
        if (!isKioskEnabled()) {
            stopLockTaskIfNeeded(activity)
            return
        }
        // An expired admin session is cleared on each pass before the lock task allowlist is
        // reapplied.
        if (isAdminModeExpired()) {
            clearAdminMode()
        }
        applyLockTaskAllowlist()

        // Native quick settings mode affects only MainActivity. Lock task is stopped and the
        // status bar re-enabled only after the app is confirmed as default HOME; otherwise only
        // the QS-011 state is recorded. Other activities in this mode neither start nor stop lock
        // task.
        if (nativeQuickSettingsMode()) {
            if (activity is MainActivity) {
                if (isWaltroneDefaultHome()) {
                    try {
                        dpm.setStatusBarDisabled(admin, false)
                    } catch (_: Exception) {
                    }
                    stopLockTaskIfNeeded(activity)
                    // Checks whether stopping lock task actually took effect, and records QS-012
                    // if it is still active or QS-010 if it ended.
                    if (isInLockTask()) {
                        recordNativeQuickSettingsState(
                            "QS-012",
                            "Native Schnellleiste: LockTask noch aktiv",
                        )
                    } else {
                        recordNativeQuickSettingsState(
                            "QS-010",
                            "Native Schnellleiste: Launcher geprueft, LockTask beendet",
                        )
                    }
                } else {
                    recordNativeQuickSettingsState(
                        "QS-011",
                        "Native Schnellleiste: ORVANTIS ist nicht als HOME bestaetigt",
                    )
                }
            }
        } else if (!isInLockTask()) {
            // Outside native quick settings mode, kiosk pins the activity with lock task. A start
            // that fails, for example because the package is not allowlisted, is ignored and
            // retried on the next call.
            try {
                activity.startLockTask()
            } catch (_: Exception) {
            }
        }
        // Reached on every kiosk-enabled path, including native quick settings mode, so system UI
        // is adjusted after the lock task state is settled.
        applySystemUi(activity)
    }

    /**
     * Returns 0 when no lock is stored or the lock has ended. An ended lock also removes both the
     * lock time and the failed-attempt count, so counting restarts; a stored 0 means it was never
     * locked and nothing is written.
     */
    fun adminPinRetryAfterSeconds(): Int {
        val now = System.currentTimeMillis()
        val lockedUntil = prefs.getLong("admin_pin_locked_until", 0L)
        if (lockedUntil <= now) {
            if (lockedUntil != 0L) {
                prefs.edit()
                    .remove("admin_pin_locked_until")
                    .remove("admin_pin_failed_attempts")
                    .apply()
            }
            return 0
        }
        // Rounds the remaining milliseconds up to whole seconds. For example, 1500 ms gives
        // (1500+999)/1000 = 2 and 1 ms gives 1, and coerceAtLeast(1) keeps the result positive
        // while the lock lasts.
        return ((lockedUntil - now + 999L) / 1000L).toInt().coerceAtLeast(1)
    }

    /*
     * Gates privileged kiosk actions behind an admin PIN that has a failure counter and a timed
     * lockout, and opens time-limited admin sessions locally, remotely or centrally. Session state
     * lives in shared preferences as an "admin_until" deadline plus an optional "admin_remote_session"
     * flag. Opening a session writes these, reapplies the lock-task allowlist and unhides the status
     * bar; clearAdminMode and revokeRemoteAdminModeIfNeeded undo them. The settings, location and
     * deprovisioning helpers act only while admin mode is active. allowedApps and webLinks turn JSON
     * arrays stored in preferences into position-sorted lists that the launch methods check against.
     */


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
            .putLong(ADMIN_UNTIL, System.currentTimeMillis() + timeout * 1000L)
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
            .putLong(ADMIN_UNTIL, System.currentTimeMillis() + timeoutSeconds * 1000L)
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
            .putLong(ADMIN_UNTIL, System.currentTimeMillis() + timeoutSeconds * 1000L)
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
        prefs.edit().remove(ADMIN_UNTIL).remove("admin_remote_session").apply()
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
            .remove(ADMIN_UNTIL)
            .remove(MAINTENANCE_UNTIL)
            .remove(MAINTENANCE_ACTIVE)
            .remove(USER_LOCK_ACTIVE)
            .remove(USER_LOCK_PIN_SALT)
            .remove(USER_LOCK_PIN_HASH)
            .remove(USER_LOCK_PIN_ITERATIONS)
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
            .remove(ADMIN_UNTIL)
            .remove(MAINTENANCE_UNTIL)
            .remove(MAINTENANCE_ACTIVE)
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
            .remove(ADMIN_UNTIL)
            .remove(MAINTENANCE_UNTIL)
            .remove(MAINTENANCE_ACTIVE)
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

    /*
     * Reads kiosk, header, status, policy and device settings from SharedPreferences, with each getter
     * supplying its own default when a key is absent. A few members do more than read: the launcher
     * icon size is checked against fixed names or a "dp:" range, the setup wallpaper falls back to a
     * bundled drawable, and rotation is written to Settings.System, with the stored preference rolled
     * back if that write fails. Home-app detection resolves the home intent first and asks RoleManager
     * only when that answer is inconclusive. Several flags are combined with admin, maintenance,
     * device-owner and user-lock checks declared elsewhere in the class.
     */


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

    /*
     * Controls a device-owner kiosk: it decides whether the kiosk is in force, closes other launcher
     * apps, and switches among kiosk, time-limited maintenance, a timed admin window and a
     * PIN-protected user lock. All mode state lives in the injected SharedPreferences under the keys
     * below, so each check reads stored values fresh. Each mode change is a prefs edit, then a device
     * policy reapply, then bringing the matching screen forward. Most actions first require Device
     * Owner status and report a ReleaseResult with a success flag and a German message. Policy calls
     * are wrapped one by one so that one failing call does not stop the remaining steps.
     */


    /**
     * Closes other apps with a launcher entry by suspending them, killing their background
     * processes and then lifting the suspension, and finally brings MainActivity forward. It
     * returns failure without Device Owner rights or when an unexpected exception escapes.
     */
    fun closeUserApps(): ReleaseResult {
        if (!isDeviceOwner()) {
            return ReleaseResult(false, "Device Owner erforderlich")
        }

        return try {
            val installedLaunchers = context.packageManager.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
                0
            )

            // One package can have several launcher activities, so names are deduplicated. This
            // app's own package is excluded so it is neither suspended nor killed.
            val userApps = installedLaunchers
                .map { it.activityInfo.packageName }
                .filter { it.isNotBlank() && it != context.packageName }
                .distinct()

            // With nothing to close, the method still returns to the home activity and reports
            // success.
            if (userApps.isEmpty()) {
                launchWaltroneHome()
                return ReleaseResult(true, "Keine weiteren Apps geöffnet")
            }

            // Suspend the user apps; Android returns the packages that could not be
            // suspended, so the remaining list holds the ones suspended here.
            val remainingSuspended = try {
                val notSuspended = dpm.setPackagesSuspended(
                    admin,
                    userApps.toTypedArray(),
                    true
                ).toSet()
                // Example: userApps [a, b, c] with Android reporting [b] as not suspended gives
                // remainingSuspended [a, c]. If the call throws, the list is empty and the later
                // unsuspend step is skipped.
                userApps.filterNot { it in notSuspended }
            } catch (e: Exception) {
                emptyList()
            }

            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            userApps.forEach { packageName ->
                try {
                    // Failures for a single package are ignored so the loop continues with the
                    // rest.
                    activityManager.killBackgroundProcesses(packageName)
                } catch (e: Exception) {
                }
            }

            // After a short pause, lift the suspension again for the packages
            // that were suspended above.
            if (remainingSuspended.isNotEmpty()) {
                try {
                    // Blocks the calling thread for 350 ms. On interruption the interrupt flag is
                    // restored and the method carries on.
                    Thread.sleep(350)
                } catch (e: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
                try {
                    // Only the packages suspended above are unsuspended, so packages Android
                    // refused to suspend are not touched again.
                    dpm.setPackagesSuspended(
                        admin,
                        remainingSuspended.toTypedArray(),
                        false
                    )
                } catch (e: Exception) {
                }
            }

            launchWaltroneHome()

            ReleaseResult(
                true,
                "Benutzer-Apps geschlossen · WALTRONE bleibt aktiv"
            )
        } catch (e: Exception) {
            // Even on failure the home activity is attempted, so the device does not stay on
            // another app. A second exception there is swallowed so the failure result is still
            // returned.
            try {
                launchWaltroneHome()
            } catch (e1: Exception) {
            }
            ReleaseResult(
                false,
                "Apps konnten nicht vollständig geschlossen werden: ${e.javaClass.simpleName}: ${e.message ?: "unbekannt"}"
            )
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a new one.
     * NEW_TASK is needed because the context may not be an Activity.
     */
    private fun launchWaltroneHome() {
        context.startActivity(Intent(context, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        })
    }

    /**
     * An incomplete Android setup, a disabled kiosk or active maintenance yields false before
     * Device Owner status is even checked.
     */
    fun isKioskActive(): Boolean {
        if (!isAndroidSetupComplete()) return false
        if (!isKioskEnabled() || isMaintenanceMode()) return false

        // Without Device Owner rights the kiosk counts as active when WALTRONE
        // is the default HOME app; otherwise the lock task state decides.
        if (!isDeviceOwner()) return isWaltroneDefaultHome()

        return isInLockTask()
    }

    /**
     * Admin mode is purely time based and is active while the stored end time lies in the future.
     * A missing key reads as 0 and so counts as inactive.
     */
    fun isAdminMode(): Boolean =
        prefs.getLong(ADMIN_UNTIL, 0L) > System.currentTimeMillis()

    /**
     * Has side effects: when the stored end time has passed, this check clears both maintenance
     * keys and cancels the alarm and the poll, so any caller, isKioskActive included, can end an
     * expired session. Examples: active false with no end time gives false. Active true with no
     * end time stays true until endMaintenanceMode runs. An end time in the past gives false after
     * the cleanup.
     */
    fun isMaintenanceMode(): Boolean {
        val active = prefs.getBoolean(MAINTENANCE_ACTIVE, false)
        val until = prefs.getLong(MAINTENANCE_UNTIL, 0L)
        if (!active && until <= 0L) return false
        if (until > 0L && until <= System.currentTimeMillis()) {
            prefs.edit().remove(MAINTENANCE_UNTIL).remove(MAINTENANCE_ACTIVE).apply()
            cancelMaintenanceAlarm()
            SyncJobService.cancelMaintenancePoll(context)
            return false
        }
        return active || until > System.currentTimeMillis()
    }

    /**
     * Integer division truncates. An end time 90,500 ms ahead returns 90, and a past or missing
     * end time gives a negative value that is clamped to 0.
     */
    fun maintenanceRemainingSeconds(): Long =
        ((prefs.getLong(MAINTENANCE_UNTIL, 0L) - System.currentTimeMillis()) / 1000L)
            .coerceAtLeast(0L)

    /**
     * Starts a time-limited maintenance session: the kiosk controls are released,
     * an alarm is scheduled for the end time and a normal launcher is opened.
     */
    fun startMaintenanceMode(activity: Activity?): ReleaseResult {
        if (!isDeviceOwner()) {
            return ReleaseResult(false, "Device Owner erforderlich")
        }
        if (!maintenanceAllowed()) {
            return ReleaseResult(false, "Wartungsmodus ist im Profil deaktiviert")
        }

        // Example: a timeout of 1,800 seconds sets the end 1,800,000 ms from now, and the message
        // shows 30 Minute(n). A timeout of 90 seconds shows 1, because the division truncates.
        val seconds = maintenanceTimeoutSeconds()
        val until = System.currentTimeMillis() + seconds * 1_000L

        // Starting maintenance also ends any admin window by removing ADMIN_UNTIL in the same
        // edit.
        prefs.edit()
            .putBoolean(MAINTENANCE_ACTIVE, true)
            .putLong(MAINTENANCE_UNTIL, until)
            .remove(ADMIN_UNTIL)
            .apply()

        // Lock task is stopped before kiosk controls are released and a normal launcher is opened.
        // When activity is null, only the policy-level release runs.
        activity?.let { stopLockTaskIfNeeded(it) }
        releaseKioskControlsForMaintenance()
        scheduleMaintenanceAlarm(until)
        SyncJobService.scheduleMaintenancePoll(context)

        val launchedPersonalLauncher = launchNormalHome()

        // After a short delay, finish and remove all of this app's tasks.
        val release = this
        // Runs on the main looper 350 ms after the launcher was started above. A failure on one
        // task is ignored so the others are still removed, and a failure to obtain the task list
        // is swallowed.
        Handler(Looper.getMainLooper()).postDelayed(
            {
                try {
                    val activityManager =
                        release.context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    activityManager.appTasks.forEach { task ->
                        try {
                            task.finishAndRemoveTask()
                        } catch (e: Exception) {
                        }
                    }
                } catch (e: Exception) {
                }
            },
            350
        )

        // Success is reported even when no alternative launcher was found; only the message
        // changes.
        return ReleaseResult(
            true,
            if (launchedPersonalLauncher) {
                "Wartungsmodus für ${seconds / 60} Minute(n) aktiviert · normaler Launcher geöffnet"
            } else {
                "Wartungsmodus aktiviert · kein alternativer Launcher gefunden; Android-Home-Einstellungen geöffnet"
            }
        )
    }

    /**
     * Clears maintenance state, its alarm and its poll first, then reapplies device policy, so the
     * policy returns even when no kiosk screen is launched. Passing launchKiosk false counts as
     * started, which selects the first message.
     */
    fun endMaintenanceMode(launchKiosk: Boolean = true): ReleaseResult {
        prefs.edit()
            .remove(MAINTENANCE_UNTIL)
            .remove(MAINTENANCE_ACTIVE)
            .apply()
        cancelMaintenanceAlarm()
        SyncJobService.cancelMaintenancePoll(context)

        applyDevicePolicy()

        // With the kiosk disabled in the profile, only a sync is scheduled and no kiosk activity
        // is launched.
        if (!isKioskEnabled()) {
            SyncJobService.scheduleImmediate(context)
            return ReleaseResult(true, "Wartungsmodus beendet; Kiosk ist im Profil deaktiviert")
        }

        val kioskStarted = if (launchKiosk) {
            launchWaltrone()
        } else {
            true
        }

        SyncJobService.scheduleImmediate(context)

        return ReleaseResult(
            true,
            if (kioskStarted) {
                "Wartungsmodus beendet; WALTRONE-Kiosk und Geräteschutz werden wieder aktiviert"
            } else {
                "Wartungsmodus beendet; Kiosk-Richtlinie ist aktiv, WALTRONE konnte aber nicht automatisch in den Vordergrund geholt werden"
            }
        )
    }


    /**
     * Leaves admin or maintenance and returns to the protected kiosk. During maintenance the work
     * is delegated to endMaintenanceMode: its success flag is passed through, and its message is
     * kept on failure.
     */
    fun lockKioskAdmin(): ReleaseResult {
        if (!isDeviceOwner()) {
            return ReleaseResult(false, "Device Owner erforderlich")
        }

        if (isMaintenanceMode()) {
            clearAdminMode()
            val release = endMaintenanceMode(launchKiosk = true)
            return ReleaseResult(
                release.success,
                if (release.success) "Kiosk / Admin gesperrt · Smart Launcher beendet" else release.message
            )
        }

        clearAdminMode()
        applyDevicePolicy()
        if (!isKioskEnabled()) {
            SyncJobService.scheduleImmediate(context)
            return ReleaseResult(true, "Adminmodus beendet · Kiosk ist im Profil deaktiviert")
        }

        val kioskStarted = launchWaltrone()
        SyncJobService.scheduleImmediate(context)

        return ReleaseResult(
            true,
            if (kioskStarted) {
                "Kiosk / Admin gesperrt · geschützter WALTRONE-Kiosk wieder aktiv"
            } else {
                "Kiosk / Admin gesperrt · Kiosk-Richtlinie aktiv; WALTRONE konnte nicht sofort in den Vordergrund geholt werden"
            }
        )
    }

    /**
     * Takes an already-hashed PIN from the caller. Salt and hash must be non-blank and iterations
     * must lie between 10,000 and 1,000,000 inclusive, so 9,999 is rejected. Activation also ends
     * admin and maintenance windows in the same edit.
     */
    fun activateUserLock(pinSalt: String, pinHash: String, iterations: Int): ReleaseResult {
        if (!isDeviceOwner()) return ReleaseResult(false, "Device Owner erforderlich")
        if (pinSalt.isBlank() || pinHash.isBlank() || iterations !in 10_000..1_000_000) {
            return ReleaseResult(false, "Ungültige Benutzer-Sperrkonfiguration")
        }

        prefs.edit()
            .putBoolean(USER_LOCK_ACTIVE, true)
            .putString(USER_LOCK_PIN_SALT, pinSalt)
            .putString(USER_LOCK_PIN_HASH, pinHash)
            .putInt(USER_LOCK_PIN_ITERATIONS, iterations)
            .remove(ADMIN_UNTIL)
            .remove(MAINTENANCE_UNTIL)
            .remove(MAINTENANCE_ACTIVE)
            .apply()

        cancelMaintenanceAlarm()
        SyncJobService.cancelMaintenancePoll(context)
        applyDevicePolicy()
        // Success is returned even if the lock screen cannot be opened at once; only the message
        // differs.
        val opened = launchUserLock()
        SyncJobService.scheduleImmediate(context)

        return ReleaseResult(
            true,
            if (opened) "Benutzersperre aktiv · Bedienung blockiert" else
                "Benutzersperre aktiv · Sperrbildschirm wird beim nächsten Vordergrundwechsel erzwungen"
        )
    }

    /**
     * Removes every user lock key, after which verifyUserLockPin returns false for any PIN. When
     * launchKiosk is false or the kiosk is disabled, kioskVisible is true and the first message is
     * used.
     */
    fun clearUserLock(launchKiosk: Boolean = true): ReleaseResult {
        prefs.edit()
            .remove(USER_LOCK_ACTIVE)
            .remove(USER_LOCK_PIN_SALT)
            .remove(USER_LOCK_PIN_HASH)
            .remove(USER_LOCK_PIN_ITERATIONS)
            .apply()

        applyDevicePolicy()
        val kioskVisible = if (launchKiosk && isKioskEnabled()) launchWaltrone() else true
        SyncJobService.scheduleImmediate(context)
        return ReleaseResult(
            true,
            if (kioskVisible) "Benutzersperre aufgehoben · Kiosk wieder freigegeben" else
                "Benutzersperre aufgehoben"
        )
    }

    fun isUserLockActive(): Boolean = prefs.getBoolean(USER_LOCK_ACTIVE, false)

    /**
     * Recomputes PBKDF2-HMAC-SHA256 with the stored salt and iteration count and a 256-bit output,
     * then compares it with the stored hash via MessageDigest.isEqual. An inactive lock, a missing
     * key, bad Base64 or a crypto exception yields false instead of throwing.
     */
    fun verifyUserLockPin(pin: String): Boolean {
        if (!isUserLockActive()) return false
        val saltBase64 = prefs.getString(USER_LOCK_PIN_SALT, null) ?: return false
        val expectedHash = prefs.getString(USER_LOCK_PIN_HASH, null) ?: return false
        val iterations = prefs.getInt(USER_LOCK_PIN_ITERATIONS, DEFAULT_PIN_ITERATIONS)

        return try {
            val salt = Base64.decode(saltBase64, Base64.DEFAULT)
            val spec = PBEKeySpec(pin.toCharArray(), salt, iterations, 256)
            val actualHash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec).encoded
            // Clears the PIN characters copied into the spec once the key has been derived.
            spec.clearPassword()
            MessageDigest.isEqual(actualHash, Base64.decode(expectedHash, Base64.DEFAULT))
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns true when startActivity did not throw, which does not confirm the screen is shown.
     * Without an active lock it returns false and starts nothing.
     */
    fun launchUserLock(): Boolean {
        if (!isUserLockActive()) return false
        return try {
            context.startActivity(Intent(context, UserLockActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                )
            })
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Turns the given activity into a full lock-task screen, but only for a Device Owner with an
     * active user lock. It disables the status bar, allowlists this package with no lock task
     * features, starts lock task if needed, keeps the screen on and hides the system bars.
     */
    fun applyUserLockActivityState(activity: Activity) {
        if (!isDeviceOwner() || !isUserLockActive()) return
        try {
            dpm.setStatusBarDisabled(admin, true)
        } catch (e: Exception) {
        }
        try {
            // The package must be on the lock task allowlist before startLockTask; otherwise
            // Android starts screen pinning instead of full lock task mode.
            dpm.setLockTaskPackages(admin, arrayOf(context.packageName))
        } catch (e: Exception) {
        }
        try {
            // LOCK_TASK_FEATURE_NONE leaves home, recents, notifications and global actions
            // unavailable while the task is locked.
            dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_NONE)
        } catch (e: Exception) {
        }
        if (!isInLockTask()) {
            try {
                activity.startLockTask()
            } catch (e: Exception) {
            }
        }

        try {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (e: Exception) {
        }
        // From Android 11 on, the insets controller hides the bars. The deprecated
        // systemUiVisibility flags below are set on every version as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                activity.window.setDecorFitsSystemWindows(false)
                activity.window.insetsController?.hide(
                    android.view.WindowInsets.Type.statusBars() or
                        android.view.WindowInsets.Type.navigationBars()
                )
            } catch (e: Exception) {
            }
        }
        try {
            @Suppress("DEPRECATION")
            activity.window.decorView.systemUiVisibility =
                android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
                    android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        } catch (e: Exception) {
        }
    }

    /**
     * Registers activityComponent as the persistent preferred HOME handler and applies the same
     * status bar and lock task restrictions as applyUserLockActivityState, without starting lock
     * task.
     */
    private fun applyUserLockDevicePolicy() {
        if (!isDeviceOwner()) return
        val homeFilter = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        try {
            dpm.addPersistentPreferredActivity(admin, homeFilter, activityComponent)
        } catch (e: Exception) {
        }
        try {
            dpm.setStatusBarDisabled(admin, true)
        } catch (e: Exception) {
        }
        try {
            dpm.setLockTaskPackages(admin, arrayOf(context.packageName))
        } catch (e: Exception) {
        }
        try {
            dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_NONE)
        } catch (e: Exception) {
        }
    }


    /**
     * Uses the same clamp as maintenanceRemainingSeconds and returns 0 once the admin window has
     * ended or was never set.
     */
    fun adminRemainingSeconds(): Long =
        ((prefs.getLong(ADMIN_UNTIL, 0L) - System.currentTimeMillis()) / 1000L).coerceAtLeast(0L)

    /**
     * A PIN counts as configured only when both hash and salt are present and non-blank.
     */
    fun hasAdminPin(): Boolean =
        !prefs.getString(ADMIN_PIN_HASH, null).isNullOrBlank() &&
            !prefs.getString(ADMIN_PIN_SALT, null).isNullOrBlank()

    fun isDeviceOwner(): Boolean = dpm.isDeviceOwnerApp(context.packageName)

    fun isAndroidSetupComplete(): Boolean = AndroidSetupState.isComplete(context)

    /**
     * Reads one snapshot, so the completion flag and the description come from the same state.
     */
    fun androidSetupStatus(): String {
        val snapshot = AndroidSetupState.snapshot(context)
        return if (snapshot.complete) {
            "Android-Ersteinrichtung abgeschlossen"
        } else {
            "Android-Ersteinrichtung läuft · ${snapshot.description}"
        }
    }

    /**
     * Returns whether ADB/USB debugging is enabled, or null if the app is not
     * Device Owner or the setting cannot be read.
     */
    fun adbEnabled(): Boolean? {
        if (!isDeviceOwner()) return null
        return try {
            // The default 0 makes a missing setting read as disabled.
            Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) != 0
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns whether the debugging-features user restriction is not set, or null
     * if the app is not Device Owner or the restrictions cannot be read.
     */
    fun developerFeaturesAllowed(): Boolean? {
        if (!isDeviceOwner()) return null
        return try {
            val userManager = (context.getSystemService(Context.USER_SERVICE) as UserManager)
            !userManager.userRestrictions.getBoolean(UserManager.DISALLOW_DEBUGGING_FEATURES, false)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns whether Android's Developer options menu is enabled, or null if the
     * setting cannot be read.
     */
    fun developerMenuEnabled(): Boolean? =
        try {
            // No default is passed, so a missing setting throws SettingNotFoundException and the
            // result is null.
            Settings.Global.getInt(
                context.contentResolver,
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED
            ) != 0
        } catch (e: Exception) {
            null
        }

    /**
     * Enables or disables ADB. Enabling also clears the debugging-features
     * user restriction.
     */
    fun setAdbDebugging(enabled: Boolean): ReleaseResult {
        if (!isDeviceOwner()) return ReleaseResult(false, "Device Owner erforderlich")
        return try {
            // The restriction is cleared only when enabling; disabling changes the ADB setting
            // alone.
            if (enabled) dpm.clearUserRestriction(admin, UserManager.DISALLOW_DEBUGGING_FEATURES)
            dpm.setGlobalSetting(admin, Settings.Global.ADB_ENABLED, if (enabled) "1" else "0")
            ReleaseResult(true, "ADB / USB-Debugging ${if (enabled) "aktiviert" else "deaktiviert"}")
        } catch (e: Exception) {
            ReleaseResult(false, "ADB-Steuerung fehlgeschlagen: ${e.javaClass.simpleName}: ${e.message ?: "unbekannt"}")
        }
    }

    /**
     * Sets or clears the debugging-features user restriction and checks that
     * Android reports the requested state. The Developer options menu itself is
     * not switched; its state is only reported.
     */
    fun setDeveloperFeaturesAllowed(allowed: Boolean): ReleaseResult {
        if (!isDeviceOwner()) return ReleaseResult(false, "Device Owner erforderlich")
        return try {
            if (allowed) {
                dpm.clearUserRestriction(admin, UserManager.DISALLOW_DEBUGGING_FEATURES)
            } else {
                try {
                    // When blocking, ADB is switched off first. A failure there is ignored so the
                    // restriction is still added.
                    dpm.setGlobalSetting(admin, Settings.Global.ADB_ENABLED, "0")
                } catch (e: Exception) {
                }
                dpm.addUserRestriction(admin, UserManager.DISALLOW_DEBUGGING_FEATURES)
            }

            // The state is read back rather than assumed. A null status from unreadable
            // restrictions never equals the requested Boolean, so it also reports failure, with
            // status unbekannt.
            val updatedAllowed = developerFeaturesAllowed()
            val updatedMenu = developerMenuEnabled()
            if (updatedAllowed != allowed) {
                return ReleaseResult(
                    false,
                    "Entwicklerzugriff: Android hat die Richtlinie nicht bestätigt (Status: ${updatedAllowed ?: "unbekannt"})."
                )
            }

            val menuText = when (updatedMenu) {
                true -> "Android-Menü AN"
                false -> "Android-Menü AUS"
                null -> "Android-Menüstatus unbekannt"
            }
            ReleaseResult(
                true,
                "Entwicklerzugriff ${if (allowed) "freigegeben" else "gesperrt"} (bestätigt). $menuText. Das Android-Menü wird nicht automatisch umgeschaltet."
            )
        } catch (e: Exception) {
            ReleaseResult(false, "Entwicklersteuerung fehlgeschlagen: ${e.javaClass.simpleName}: ${e.message ?: "unbekannt"}")
        }
    }

    /*
     * Shows a stored wallpaper bitmap, checks a PBKDF2 admin PIN, grants runtime permissions as device
     * owner and drives manufacturer system updates through SystemUpdatePolicy. Update progress lives
     * in SharedPreferences keys (UI state, requested build fingerprint and boot count, override
     * deadline, maintenance flags, reboot due time), so repeated calls to
     * reconcileSystemUpdateAutomation move it forward one step at a time. requestSystemUpdateNow
     * forces automatic installation for 24 hours. After that, applyConfiguredSystemUpdatePolicy goes
     * back to the profile policy. Maintenance mode pins UpdateMaintenanceActivity in lock task, either
     * on manual request or while an update installs.
     */

    /**
     * A missing file, an image that decodeFile cannot decode (it returns null) or any exception
     * leaves the view empty instead of showing an older bitmap. CENTER_CROP is set before any of
     * these checks, so it holds for every outcome.
     */
    fun applyWallpaperImage(view: ImageView) {
        view.scaleType = ImageView.ScaleType.CENTER_CROP
        if (!wallpaperFile.exists()) {
            view.setImageDrawable(null)
            return
        }
        try {
            val bitmap = BitmapFactory.decodeFile(wallpaperFile.absolutePath)
            if (bitmap != null) view.setImageBitmap(bitmap) else view.setImageDrawable(null)
        } catch (_: Exception) {
            view.setImageDrawable(null)
        }
    }

    fun clearWallpaperImage(view: ImageView) {
        view.setImageDrawable(null)
    }

    /**
     * An admin_until of 0 means no deadline is set, so this returns false. Otherwise the mode
     * counts as expired from the stored millisecond onward; with until = 1000 and a current time
     * of 1000 it returns true.
     */
    private fun isAdminModeExpired(): Boolean {
        val until = prefs.getLong(ADMIN_UNTIL, 0L)
        return until != 0L && until <= System.currentTimeMillis()
    }

    /**
     * Recomputes a 256-bit PBKDF2-HMAC-SHA256 hash of the PIN with the stored Base64 salt and
     * iteration count (150000 when that key is absent). MessageDigest.isEqual then compares it in
     * constant time with the stored hash. A missing salt or hash, bad Base64 or any crypto
     * exception gives false.
     */
    private fun verifyPin(pin: String): Boolean {
        val saltB64 = prefs.getString(ADMIN_PIN_SALT, null) ?: return false
        val hashB64 = prefs.getString(ADMIN_PIN_HASH, null) ?: return false
        val iterations = prefs.getInt("admin_pin_iterations", 150_000)
        return try {
            val salt = Base64.decode(saltB64, Base64.DEFAULT)
            val spec = PBEKeySpec(pin.toCharArray(), salt, iterations, 256)
            val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            // Wipes only the spec's copy of the characters; the pin String itself stays in memory.
            spec.clearPassword()
            MessageDigest.isEqual(hash, Base64.decode(hashB64, Base64.DEFAULT))
        } catch (_: Exception) {
            false
        }
    }

    private fun normalizeWebUrl(raw: String): String? {
        val url = raw.trim()
        if (url.isBlank()) return null
        return when {
            url.startsWith("https://", ignoreCase = true) -> url
            url.startsWith("http://", ignoreCase = true) -> url
            url.contains("://") -> null
            else -> "https://$url"
        }
    }

    /**
     * No-op unless isDeviceOwner() is true. Each grant sits in its own runCatching, so if one
     * permission cannot be granted on this OS or build, the remaining grants still run.
     */
    private fun ensureRuntimePermissions() {
        if (!isDeviceOwner()) return
        runCatching {
            dpm.setPermissionGrantState(
                admin,
                context.packageName,
                Manifest.permission.ACCESS_FINE_LOCATION,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
            )
        }
        runCatching {
            dpm.setPermissionGrantState(
                admin,
                context.packageName,
                Manifest.permission.CAMERA,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
            )
        }
        runCatching {
            dpm.setPermissionGrantState(
                admin,
                context.packageName,
                Manifest.permission.READ_PHONE_STATE,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
            )
        }
        runCatching {
            dpm.setPermissionGrantState(
                admin,
                context.packageName,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
            )
        }
        runCatching {
            dpm.setPermissionGrantState(
                admin,
                context.packageName,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
            )
        }

        // BLUETOOTH_CONNECT exists only from API 31 (S), and NEARBY_WIFI_DEVICES and
        // POST_NOTIFICATIONS only from API 33, hence the version gates.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            runCatching {
                dpm.setPermissionGrantState(
                    admin,
                    context.packageName,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
                )
            }
        }
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            runCatching {
                dpm.setPermissionGrantState(
                    admin,
                    context.packageName,
                    Manifest.permission.NEARBY_WIFI_DEVICES,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
                )
            }
            runCatching {
                dpm.setPermissionGrantState(
                    admin,
                    context.packageName,
                    Manifest.permission.POST_NOTIFICATIONS,
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
                )
            }
        }
    }

    /**
     * Returns -1 when the setting is absent or cannot be read. Callers treat a negative count as
     * unknown.
     */
    private fun currentBootCount(): Int =
        runCatching { Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1) }.getOrDefault(-1)

    fun applyConfiguredSystemUpdatePolicy() {
        if (!isDeviceOwner()) return
        // While the override deadline written by requestSystemUpdateNow lies in the future, its
        // automatic-install policy is left in place. An expired deadline is deleted, and the
        // profile policy is then applied.
        val overrideUntil = prefs.getLong("system_update_override_until", 0L)
        if (overrideUntil > System.currentTimeMillis()) return
        if (overrideUntil > 0L) prefs.edit().remove("system_update_override_until").apply()

        // Window minutes are clamped to 0..1439; the defaults of 120 and 300 mean 02:00 to 05:00.
        // An unrecognised profile mode yields a null policy, which clears any policy currently
        // set.
        runCatching {
            val policy = when (systemUpdateProfileMode()) {
                "automatic" -> SystemUpdatePolicy.createAutomaticInstallPolicy()
                "windowed" -> SystemUpdatePolicy.createWindowedInstallPolicy(
                    prefs.getInt("system_update_window_start_minutes", 120).coerceIn(0, 23 * 60 + 59),
                    prefs.getInt("system_update_window_end_minutes", 300).coerceIn(0, 23 * 60 + 59)
                )
                "admin" -> SystemUpdatePolicy.createPostponeInstallPolicy()
                else -> null
            }
            dpm.setSystemUpdatePolicy(admin, policy)
        }
    }

    /**
     * Three-valued result: null when not device owner or when the query throws, otherwise whether
     * Android reports a pending update.
     */
    fun systemUpdatePending(): Boolean? =
        if (!isDeviceOwner()) null
        else runCatching { dpm.getPendingSystemUpdate(admin) != null }.getOrNull()

    /**
     * Also returns null when no update is pending, because receivedTime is read through a safe
     * call.
     */
    fun systemUpdateReceivedTime(): Long? =
        if (!isDeviceOwner()) null
        else runCatching { dpm.getPendingSystemUpdate(admin)?.receivedTime }.getOrNull()

    // Derives the displayed update state; "reboot_required" is kept only while the build and boot count
    // still match the ones recorded when the installation was requested.
    fun systemUpdateUiState(): String {
        if (!isDeviceOwner()) return "unknown"
        // An unknown pending state ends in "error" without touching the stored state.
        val pending = systemUpdatePending() ?: return "error"
        var state = prefs.getString("system_update_ui_state", "current")
            .orEmpty().ifBlank { "current" }
        val requestedFingerprint = prefs.getString("system_update_request_fingerprint", "").orEmpty()
        val requestedBootCount = prefs.getInt("system_update_request_boot_count", -1)
        val currentBootCount = currentBootCount()
        // A pending update keeps "installing" and otherwise shows "available". With nothing
        // pending, "installing" turns into "reboot_required" only when the recorded fingerprint
        // equals the running build and the boot count has not changed, meaning installed but not
        // yet rebooted. After a reboot the boot count differs, so the result falls through to
        // "current".
        state = when {
            pending -> if (state == "installing")
                "installing" else "available"
            state == "installing" &&
                requestedFingerprint.isNotBlank() &&
                requestedFingerprint == Build.FINGERPRINT &&
                requestedBootCount >= 0 &&
                requestedBootCount == currentBootCount ->
                "reboot_required"
            // An existing "reboot_required" survives when the boot count or fingerprint was never
            // recorded (negative or blank), so a lost record cannot clear it early.
            state == "reboot_required" &&
                (requestedBootCount < 0 || requestedBootCount == currentBootCount) &&
                (requestedFingerprint.isBlank() || requestedFingerprint == Build.FINGERPRINT) ->
                "reboot_required"
            else -> "current"
        }
        // The block is Kotlin's scope apply on the Editor, followed by Editor.apply(). On
        // "current" it drops the request bookkeeping and the override deadline, so the next
        // applyConfiguredSystemUpdatePolicy call restores the profile policy.
        prefs.edit().putString("system_update_ui_state", state).apply {
            if (state == "current") {
                remove("system_update_request_fingerprint")
                remove("system_update_request_boot_count")
                remove("system_update_action_at")
                remove("system_update_override_until")
            }
        }.apply()
        return state
    }

    /**
     * Returns null when the timestamp is unset or 0.
     */
    fun systemUpdateActionAt(): Long? =
        prefs.getLong("system_update_action_at", 0L).takeIf { it > 0L }

    /**
     * User-triggered requests also need systemUpdateUserAllowed(). When an update is pending, this
     * sets automatic install and records a 24-hour override (86,400,000 ms). It also stores state
     * "installing" with the current fingerprint and boot count, which systemUpdateUiState later
     * compares to detect "reboot_required".
     */
    fun requestSystemUpdateNow(userInitiated: Boolean): ReleaseResult {
        if (!isDeviceOwner()) return ReleaseResult(false, "Device Owner erforderlich")
        if (userInitiated && !systemUpdateUserAllowed()) {
            return ReleaseResult(false, "Installation durch Benutzer ist in diesem Profil deaktiviert")
        }
        return runCatching {
            val currentlyPending = dpm.getPendingSystemUpdate(admin) != null
            if (!currentlyPending) {
                applyConfiguredSystemUpdatePolicy()
                // This return leaves the whole function from inside the inline runCatching lambda.
                // It reports success, because nothing needs releasing.
                return ReleaseResult(true, "Android meldet aktuell kein ausstehendes Hersteller-Update")
            }
            dpm.setSystemUpdatePolicy(admin, SystemUpdatePolicy.createAutomaticInstallPolicy())
            val now = System.currentTimeMillis()
            prefs.edit()
                .putLong("system_update_override_until", now + 24 * 60 * 60 * 1000)
                .putString("system_update_ui_state", "installing")
                .putLong("system_update_action_at", now)
                .putString("system_update_request_fingerprint", Build.FINGERPRINT)
                .putInt("system_update_request_boot_count", currentBootCount())
                .apply()
            if (systemUpdateMaintenanceEnabled()) setUpdateMaintenanceActive(true)
            ReleaseResult(
                true,
                if (userInitiated) "Update vom Benutzer zur Installation freigegeben"
                else "Update vom Administrator zur Installation freigegeben"
            )
        }.getOrElse { error ->
            ReleaseResult(false, "Systemupdate: ${error.javaClass.simpleName}: ${error.message ?: "unbekannt"}")
        }
    }

    /**
     * If start equals end, the whole day counts. Otherwise the end is exclusive. Example: 120..300
     * allows 02:00 up to 04:59. 1320..120 wraps past midnight and allows from 22:00 or before
     * 02:00.
     */
    private fun updateWindowActiveNow(): Boolean {
        val start = prefs.getInt("system_update_window_start_minutes", 120).coerceIn(0, 23 * 60 + 59)
        val end = prefs.getInt("system_update_window_end_minutes", 300).coerceIn(0, 23 * 60 + 59)
        val now = Calendar.getInstance()
        val nowMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        return when {
            start == end -> true
            start < end -> nowMinutes in start until end
            else -> nowMinutes >= start || nowMinutes < end
        }
    }

    /**
     * The fixed request code and FLAG_UPDATE_CURRENT give scheduling and cancelling the same
     * PendingIntent identity, so cancel matches the alarm set earlier.
     */
    private fun updateMaintenancePendingIntent(): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            24027,
            Intent(context, UpdateMaintenanceReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    private fun cancelUpdateMaintenanceWake() {
        runCatching {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(updateMaintenancePendingIntent())
        }
    }

    /**
     * Acts only for a windowed profile with a pending update while outside the window. Example:
     * start 120 at 23:00 gives today's 02:00, which has already passed, so the alarm moves to
     * tomorrow 02:00. setAndAllowWhileIdle lets it fire during Doze.
     */
    private fun scheduleUpdateMaintenanceAtNextWindow() {
        if (systemUpdateProfileMode() != "windowed") return
        if (systemUpdatePending() != true || updateWindowActiveNow()) return
        runCatching {
            val startMinutes = prefs.getInt("system_update_window_start_minutes", 120)
                .coerceIn(0, 23 * 60 + 59)
            val now = Calendar.getInstance()
            val next = now.clone() as Calendar
            next.set(Calendar.HOUR_OF_DAY, startMinutes / 60)
            next.set(Calendar.MINUTE, startMinutes % 60)
            next.set(Calendar.SECOND, 0)
            next.set(Calendar.MILLISECOND, 0)
            if (next.timeInMillis <= now.timeInMillis) next.add(Calendar.DAY_OF_YEAR, 1)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                next.timeInMillis,
                updateMaintenancePendingIntent()
            )
        }
    }

    fun isUpdateMaintenanceActive(): Boolean =
        prefs.getBoolean("system_update_maintenance_active", false)

    fun isUpdateMaintenanceManual(): Boolean =
        prefs.getBoolean("system_update_maintenance_manual", false)

    /**
     * Both flags are written before launching, because launchUpdateMaintenanceScreen refuses
     * unless maintenance is enabled or the manual flag is set. The flags stay set even if the
     * launch fails.
     */
    fun startManualUpdateMaintenance(): ReleaseResult {
        if (!isDeviceOwner()) return ReleaseResult(false, "Device Owner erforderlich")
        prefs.edit()
            .putBoolean("system_update_maintenance_manual", true)
            .putBoolean("system_update_maintenance_active", true)
            .apply()
        val opened = launchUpdateMaintenanceScreen()
        return ReleaseResult(opened, if (opened) "Individueller Wartungsmodus aktiviert" else "Wartungsbildschirm konnte nicht geöffnet werden")
    }

    /**
     * Also clears admin_until and leaves maintenance mode without launching the kiosk, so that
     * applyDevicePolicy runs first. A sync is scheduled on both paths; only the kiosk-enabled path
     * relaunches it.
     */
    fun endManualUpdateMaintenance(): ReleaseResult {
        if (!isDeviceOwner()) return ReleaseResult(false, "Device Owner erforderlich")
        prefs.edit()
            .putBoolean("system_update_maintenance_manual", false)
            .putBoolean("system_update_maintenance_active", false)
            .remove(ADMIN_UNTIL)
            .apply()
        if (isMaintenanceMode()) endMaintenanceMode(launchKiosk = false)
        applyDevicePolicy()
        if (!isKioskEnabled()) {
            SyncJobService.scheduleImmediate(context)
            return ReleaseResult(true, "Wartungsmodus beendet; Kiosk ist im Profil deaktiviert")
        }
        val launched = launchWaltrone()
        SyncJobService.scheduleImmediate(context)
        return ReleaseResult(
            launched,
            if (launched) "Wartungsmodus beendet · WALTRONE-Kiosk wird direkt wiederhergestellt"
            else "Wartung beendet, aber WALTRONE-Kiosk konnte nicht automatisch geöffnet werden"
        )
    }

    fun launchUpdateMaintenanceScreen(): Boolean {
        // Needs device owner plus either automatic update maintenance or the manual flag.
        if ((!systemUpdateMaintenanceEnabled() && !isUpdateMaintenanceManual()) || !isDeviceOwner()) return false
        return runCatching {
            // NEW_TASK is required because context need not be an Activity. CLEAR_TOP with
            // SINGLE_TOP reuses a running instance instead of stacking another.
            context.startActivity(
                Intent(context, UpdateMaintenanceActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                )
            )
            true
        }.getOrDefault(false)
    }

    /**
     * Allowlists only this package for lock task and turns off every lock-task feature, such as
     * home, overview and notifications. It then enters lock task unless already in one and hides
     * the system bars. Each step is wrapped separately, so one failure does not skip the rest.
     */
    fun applyUpdateMaintenanceActivityState(activity: Activity) {
        if (!isDeviceOwner()) return
        runCatching { dpm.setStatusBarDisabled(admin, true) }
        runCatching { dpm.setLockTaskPackages(admin, arrayOf(context.packageName)) }
        runCatching { dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_NONE) }
        if (!isInLockTask()) runCatching { activity.startLockTask() }
        runCatching { activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) }
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            runCatching {
                activity.window.setDecorFitsSystemWindows(false)
                activity.window.insetsController?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            }
        }
        // The legacy immersive flags cover releases below API 30, where the insets controller call
        // above is skipped.
        @Suppress("DEPRECATION")
        runCatching {
            activity.window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }

    /**
     * Writes the flag only when it changes. Activation relaunches the screen even if it was
     * already active, bringing it back to the front. Deactivation does not close the activity
     * here.
     */
    private fun setUpdateMaintenanceActive(active: Boolean) {
        val changed = active != prefs.getBoolean("system_update_maintenance_active", false)
        if (changed) prefs.edit().putBoolean("system_update_maintenance_active", active).apply()
        if (active) launchUpdateMaintenanceScreen()
    }

    fun reconcileSystemUpdateAutomation() {
        // Outside device-owner mode or before setup completes, automatic maintenance is switched
        // off and nothing else runs.
        if (!isDeviceOwner() || !isAndroidSetupComplete()) {
            setUpdateMaintenanceActive(false)
            return
        }
        // Manual maintenance takes priority over the whole update flow and just keeps the screen
        // up.
        if (isUpdateMaintenanceManual()) {
            if (!isUpdateMaintenanceActive()) prefs.edit().putBoolean("system_update_maintenance_active", true).apply()
            launchUpdateMaintenanceScreen()
            return
        }
        applyConfiguredSystemUpdatePolicy()
        val pending = systemUpdatePending()
        val uiState = systemUpdateUiState()
        val profile = systemUpdateProfileMode()
        // Only the "automatic" profile, or "windowed" inside its window, counts as allowed. An
        // "admin" profile is never allowed here.
        val allowedNow = profile == "automatic" || (
            profile == "windowed" && updateWindowActiveNow()
            )

        // Outside the window, maintenance is dropped and a wake-up alarm is set for the next
        // window start.
        if (pending == true && profile == "windowed" && !allowedNow) {
            setUpdateMaintenanceActive(false)
            scheduleUpdateMaintenanceAtNextWindow()
            return
        }

        if (pending == true && allowedNow) {
            cancelUpdateMaintenanceWake()
            // Bookkeeping is written only on entering "installing", so later passes keep the
            // original action time and boot count.
            if (uiState != "installing") {
                prefs.edit()
                    .putString("system_update_ui_state", "installing")
                    .putLong("system_update_action_at", System.currentTimeMillis())
                    .putString("system_update_request_fingerprint", Build.FINGERPRINT)
                    .putInt("system_update_request_boot_count", currentBootCount())
                    .apply()
            }
            if (systemUpdateMaintenanceEnabled()) setUpdateMaintenanceActive(true) else setUpdateMaintenanceActive(false)
            return
        }

        // Rebooting takes at least two calls. The due time is set 15 s ahead, and the reboot
        // happens only on a later call at or after that time.
        if (uiState == "reboot_required") {
            cancelUpdateMaintenanceWake()
            if (systemUpdateMaintenanceEnabled()) setUpdateMaintenanceActive(true)
            if (systemUpdateAutoReboot()) {
                val now = System.currentTimeMillis()
                val rebootAt = prefs.getLong("system_update_auto_reboot_due_at", 0L)
                // The first pass only schedules the reboot; a failed reboot is retried a minute later.
                if (rebootAt <= 0L) {
                    prefs.edit().putLong("system_update_auto_reboot_due_at", now + 15_000L).apply()
                } else if (now >= rebootAt) {
                    runCatching {
                        // The due time is removed before rebooting, so a successful reboot leaves
                        // none behind. A failure writes a new one.
                        prefs.edit().remove("system_update_auto_reboot_due_at").apply()
                        dpm.reboot(admin)
                    }.onFailure {
                        prefs.edit().putLong("system_update_auto_reboot_due_at", now + 60_000L).apply()
                    }
                }
            }
            return
        }

        // Clears the flag directly instead of through setUpdateMaintenanceActive, so no screen is
        // launched and no extra read is made.
        if (uiState == "current") {
            cancelUpdateMaintenanceWake()
            prefs.edit()
                .remove("system_update_auto_reboot_due_at")
                .putBoolean("system_update_maintenance_active", false)
                .apply()
            return
        }

        // Reached for example with an "admin" profile and a pending update, or with state "error".
        // Maintenance is turned off unless the profile currently allows installing.
        if (!allowedNow) setUpdateMaintenanceActive(false)
    }

    /**
     * Overwrites any stored state with "available", even "installing". If the update is allowed
     * now, reconcile then records "installing" again with a fresh action time, fingerprint and
     * boot count.
     */
    fun noteSystemUpdatePending(receivedTime: Long) {
        prefs.edit()
            .putString("system_update_ui_state", "available")
            .putLong("system_update_received_callback", receivedTime)
            .apply()
        applyConfiguredSystemUpdatePolicy()
        reconcileSystemUpdateAutomation()
    }

    /*
     * Turns settings held in kiosk_prefs into Android device policy and system settings, and shows
     * locally stored maintenance images. applyPoliciesNow is the entry point: it sets the keyguard
     * state first, then applyManagedSettings sets media volume and, if the app is device owner, runs
     * applyProfileHardwarePolicies followed by the date, locale, time zone, display and rotation
     * settings. Most policy steps sit in their own try block, so one failed DevicePolicyManager call
     * does not stop the steps after it. For NFC, UWB, Thread and rotation, the outcome is written back
     * to the same preferences as status text.
     */


    /**
     * CENTER_CROP is set before any check, so the view keeps that scale type even when it ends up
     * empty.
     */
    fun applyUpdateMaintenanceWallpaper(view: ImageView) {
        view.scaleType = ImageView.ScaleType.CENTER_CROP
        if (!updateMaintenanceWallpaperFile.exists()) {
            view.setImageDrawable(null)
            return
        }

        try {
            // decodeFile returns null for a file it cannot decode. Both null and a thrown
            // exception end in an empty view rather than a stale image.
            val bitmap = BitmapFactory.decodeFile(updateMaintenanceWallpaperFile.absolutePath)
            if (bitmap == null) {
                view.setImageDrawable(null)
            } else {
                view.setImageBitmap(bitmap)
            }
        } catch (_: Exception) {
            view.setImageDrawable(null)
        }
    }

    /**
     * Unlike the wallpaper, a missing or undecodable logo leaves the view untouched and only
     * reports false. The caller then decides what to show instead.
     */
    fun applyUpdateMaintenanceLogo(view: ImageView): Boolean {
        if (!updateMaintenanceLogoFile.exists()) return false

        return try {
            val bitmap = BitmapFactory.decodeFile(updateMaintenanceLogoFile.absolutePath)
            if (bitmap == null) {
                false
            } else {
                view.setImageBitmap(bitmap)
                true
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Keyguard state is set first and does not depend on the rest. applyManagedSettings may return
     * early when setup is not complete or the app is not device owner.
     */
    fun applyPoliciesNow() {
        applyKeyguardPolicy()
        applyManagedSettings()
    }

    fun isRemoteDeviceLockActive(): Boolean = prefs.getBoolean("remote_device_lock_active", false)

    /**
     * The flag is saved before applyKeyguardPolicy runs because that method reads it back through
     * isRemoteDeviceLockActive. With active true, the keyguard is therefore re-enabled.
     */
    fun setRemoteDeviceLockActive(active: Boolean) {
        prefs.edit().putBoolean("remote_device_lock_active", active).apply()
        if (active) {
            // Only turning the lock on calls clearAdminMode. Turning it off makes no matching
            // call.
            clearAdminMode()
        }
        applyKeyguardPolicy()
    }

    private fun applyKeyguardPolicy() {
        if (!isDeviceOwner()) return
        // The keyguard is disabled only when all four conditions hold. For example, kiosk on, not
        // in maintenance, lockscreen off and no remote lock gives true, and flipping any one of
        // them gives false and restores the keyguard.
        val disableKeyguard = isKioskEnabled() && !isMaintenanceMode() && !lockscreenEnabled() && !isRemoteDeviceLockActive()
        try {
            // A refused call is swallowed, so the previous keyguard state stays in place.
            dpm.setKeyguardDisabled(admin, disableKeyguard)
        } catch (_: Exception) {
        }
    }

    private fun applyProfileHardwarePolicies() {
        if (!isDeviceOwner()) return

        try {
            // All camera branches share one try, so a throw from setCameraDisabled skips the
            // toggle step after it. "off" clears the toggle restriction before disabling the
            // camera, "on" enables the camera and blocks the toggle on SDK 31+, and any other
            // value clears both.
            when (cameraPolicy()) {
                "off" -> {
                    if (Build.VERSION.SDK_INT >= 31) {
                        try { dpm.clearUserRestriction(admin, UserManager.DISALLOW_CAMERA_TOGGLE) } catch (_: Exception) {}
                    }
                    dpm.setCameraDisabled(admin, true)
                }
                "on" -> {
                    dpm.setCameraDisabled(admin, false)
                    if (Build.VERSION.SDK_INT >= 31) {
                        dpm.addUserRestriction(admin, UserManager.DISALLOW_CAMERA_TOGGLE)
                    }
                }
                else -> {
                    dpm.setCameraDisabled(admin, false)
                    if (Build.VERSION.SDK_INT >= 31) {
                        dpm.clearUserRestriction(admin, UserManager.DISALLOW_CAMERA_TOGGLE)
                    }
                }
            }
        } catch (_: Exception) {
        }

        try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            when (microphonePolicy()) {
                "off" -> {
                    try {
                        // The mute and the unmute restriction each have their own catch, so a
                        // failed mute still lets the restriction be set.
                        audioManager.setMicrophoneMute(true)
                    } catch (_: Exception) {}
                    try {
                        if (Build.VERSION.SDK_INT >= 31) {
                            try { dpm.clearUserRestriction(admin, UserManager.DISALLOW_MICROPHONE_TOGGLE) } catch (_: Exception) {}
                        }
                        dpm.addUserRestriction(admin, UserManager.DISALLOW_UNMUTE_MICROPHONE)
                    } catch (_: Exception) {}
                }
                "on" -> {
                    // In "on" and the fallback branch, the unmute restriction is lifted without an
                    // inner catch. If that call throws, the rest of the branch is skipped.
                    dpm.clearUserRestriction(admin, UserManager.DISALLOW_UNMUTE_MICROPHONE)
                    try {
                        audioManager.setMicrophoneMute(false)
                    } catch (_: Exception) {}
                    if (Build.VERSION.SDK_INT >= 31) {
                        dpm.addUserRestriction(admin, UserManager.DISALLOW_MICROPHONE_TOGGLE)
                    }
                }
                else -> {
                    dpm.clearUserRestriction(admin, UserManager.DISALLOW_UNMUTE_MICROPHONE)
                    if (Build.VERSION.SDK_INT >= 31) {
                        dpm.clearUserRestriction(admin, UserManager.DISALLOW_MICROPHONE_TOGGLE)
                    }
                }
            }
        } catch (_: Exception) {
        }

        try {
            val policy = locationPolicy()
            // setLocationEnabled needs SDK 30+. The "user" policy and unknown values make no call
            // here.
            if (Build.VERSION.SDK_INT >= 30) {
                when (policy) {
                    "off" -> dpm.setLocationEnabled(admin, false)
                    "on" -> dpm.setLocationEnabled(admin, true)
                }
            }

            // Current location state, treated as off if the lookup fails. It only matters for the
            // pre-SDK-30 "on" case below.
            val locationEnabled = try {
                (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).isLocationEnabled
            } catch (_: Exception) {
                false
            }

            // Vor Android 11 bleibt die Standort-Einstellung frei, solange "on" noch nicht aktiv ist
            if (policy == "user" || (policy == "on" && Build.VERSION.SDK_INT < 30 && !locationEnabled)) {
                // Example: on SDK 29 with policy "on" and location off, the restriction is
                // cleared. A later run with location on takes the else branch and adds it. "off"
                // and unknown values also lock the setting.
                dpm.clearUserRestriction(admin, UserManager.DISALLOW_CONFIG_LOCATION)
            } else {
                dpm.addUserRestriction(admin, UserManager.DISALLOW_CONFIG_LOCATION)
            }
        } catch (_: Exception) {
        }

        try {
            val usbAllowed = usbDataEnabled()
            // USB data signaling is only ever switched on here, never off. This happens only on
            // SDK 31+, when the device supports toggling it and it is currently off.
            if (usbAllowed && Build.VERSION.SDK_INT >= 31 && dpm.canUsbDataSignalingBeDisabled()
                && !dpm.isUsbDataSignalingEnabled
            ) {
                dpm.setUsbDataSignalingEnabled(true)
            }
            if (usbAllowed) {
                dpm.clearUserRestriction(admin, UserManager.DISALLOW_USB_FILE_TRANSFER)
            } else {
                dpm.addUserRestriction(admin, UserManager.DISALLOW_USB_FILE_TRANSFER)
            }

            // USB-Einstellungen nur beim Wechsel auf "erlaubt" öffnen
            val previousUsbPolicy = prefs.getBoolean("usb_mtp_last_policy_applied", false)
            // The new value is stored before the settings screen opens, so the screen opens once
            // per change from blocked to allowed. Because the default is false, the first run with
            // USB allowed also opens it.
            prefs.edit().putBoolean("usb_mtp_last_policy_applied", usbAllowed).apply()
            if (usbAllowed && !previousUsbPolicy) {
                MainActivity.openUsbSettingsForRemote { _, _ -> }
            }
        } catch (_: Exception) {
        }

        try {
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val bluetoothAdapter = bluetoothManager.adapter
            // When allowing, the restriction is lifted before the adapter is enabled. When
            // blocking, the adapter is disabled before the restriction is added. A null adapter
            // skips only the adapter call.
            if (bluetoothEnabled()) {
                dpm.clearUserRestriction(admin, UserManager.DISALLOW_BLUETOOTH)
                try { bluetoothAdapter?.enable() } catch (_: Exception) {}
            } else {
                try { bluetoothAdapter?.disable() } catch (_: Exception) {}
                dpm.addUserRestriction(admin, UserManager.DISALLOW_BLUETOOTH)
            }
        } catch (_: Exception) {
        }

        // Every outcome becomes a status string saved under nfc_policy_status. An exception from a
        // restriction call without its own catch yields "Nicht anwendbar" with the exception's
        // class name.
        val nfcStatus = try {
            if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_NFC)) {
                "Nicht vorhanden"
            } else {
                val policy = nfcPolicy()
                val adapter: NfcAdapter? = try { NfcAdapter.getDefaultAdapter(context) } catch (_: Exception) { null }
                // Below SDK 35 no NFC policy call is made, and only the status is reported.
                if (Build.VERSION.SDK_INT < 35) {
                    "Hardware vorhanden · zentrale NFC-Radiosperre erfordert Android 15+"
                } else if (policy == "off") {
                    if (Build.VERSION.SDK_INT >= 36) {
                        // disable()/enable() des Adapters werden per Reflection aufgerufen
                        try {
                            // On SDK 36+ the adapter's disable method is looked up by name. A null
                            // adapter or a failed lookup skips the call, and the radio restriction
                            // below is still added.
                            val disable = adapter?.javaClass?.getMethod("disable")
                            disable?.invoke(adapter)
                        } catch (_: Exception) {}
                        try {
                            dpm.clearUserRestriction(admin, "no_change_near_field_communication_radio")
                        } catch (_: Exception) {}
                    }
                    // The radio restriction is added on SDK 35 and later. If it throws, the outer
                    // catch replaces the status.
                    dpm.addUserRestriction(admin, "no_near_field_communication_radio")
                    "Gesperrt · Android bestätigt Richtlinie ab Android 15"
                } else if (policy == "on") {
                    dpm.clearUserRestriction(admin, "no_near_field_communication_radio")
                    if (Build.VERSION.SDK_INT >= 36) {
                        val realEnabled = try {
                            val enable = adapter?.javaClass?.getMethod("enable")
                            // enable's result is used when it is a Boolean. Otherwise, and on any
                            // exception, isEnabled decides, and a null adapter counts as not
                            // enabled.
                            val enabled = enable?.invoke(adapter) as? Boolean
                            enabled ?: adapter?.isEnabled ?: false
                        } catch (_: Exception) {
                            adapter?.isEnabled ?: false
                        }
                        try {
                            // The user is locked out of changing the radio only after the enable
                            // attempt. The status then reports whether the adapter reads as on.
                            dpm.addUserRestriction(admin, "no_change_near_field_communication_radio")
                        } catch (_: Exception) {}
                        if (realEnabled) "Erzwungen aktiv · Benutzeränderung gesperrt" else "Aktivierung angefordert · Android/OEM meldet noch nicht aktiv"
                    } else {
                        "Freigegeben · Erzwungen aktiv erst ab Android 16"
                    }
                } else {
                    // Any policy value other than "off" or "on" releases the radio restriction,
                    // and on SDK 36+ also the change restriction.
                    dpm.clearUserRestriction(admin, "no_near_field_communication_radio")
                    if (Build.VERSION.SDK_INT >= 36) {
                        try { dpm.clearUserRestriction(admin, "no_change_near_field_communication_radio") } catch (_: Exception) {}
                    }
                    "Benutzer entscheidet"
                }
            }
        } catch (e: Exception) {
            "Nicht anwendbar: ${e.javaClass.simpleName}"
        }
        prefs.edit().putString("nfc_policy_status", nfcStatus).apply()

        try {
            val status = when {
                // Hardware is checked before the SDK level, and both come before any restriction
                // call, so devices without UWB or below SDK 34 only get a status. Any value other
                // than "off" clears the restriction.
                !context.packageManager.hasSystemFeature(PackageManager.FEATURE_UWB) ->
                    "Nicht vorhanden"
                Build.VERSION.SDK_INT < 34 ->
                    "Hardware vorhanden · zentrale Sperre erfordert Android 14+"
                uwbPolicy() == "off" -> {
                    dpm.addUserRestriction(admin, UserManager.DISALLOW_ULTRA_WIDEBAND_RADIO)
                    "Gesperrt"
                }
                else -> {
                    dpm.clearUserRestriction(admin, UserManager.DISALLOW_ULTRA_WIDEBAND_RADIO)
                    "Benutzer entscheidet"
                }
            }
            prefs.edit().putString("uwb_policy_status", status).apply()
        } catch (e: Exception) {
            prefs.edit().putString("uwb_policy_status", "Nicht anwendbar: ${e.javaClass.simpleName}").apply()
        }

        try {
            val status = when {
                // Unlike UWB, the SDK check comes before the hardware check. Below SDK 36 the
                // status is therefore the same whether or not Thread hardware exists.
                Build.VERSION.SDK_INT < 36 ->
                    "Vom Android-System erst ab Android 16 meldbar"
                !context.packageManager.hasSystemFeature("android.hardware.thread_network") ->
                    "Nicht vorhanden"
                threadPolicy() == "off" -> {
                    dpm.addUserRestriction(admin, "no_thread_network")
                    "Gesperrt"
                }
                else -> {
                    dpm.clearUserRestriction(admin, "no_thread_network")
                    "Benutzer entscheidet"
                }
            }
            prefs.edit().putString("thread_policy_status", status).apply()
        } catch (e: Exception) {
            prefs.edit().putString("thread_policy_status", "Nicht anwendbar: ${e.javaClass.simpleName}").apply()
        }
    }

    private fun applyManagedSettings() {
        // Nothing, not even volume, is applied until Android setup has finished.
        if (!isAndroidSetupComplete()) return

        try {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Volume is set even without device owner, and maxVol is forced to at least 1. For
            // example, max 15 at 50% gives 15*50/100.0 = 7.5, truncated to 7, and audio disabled
            // gives 0.
            val maxVol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
            val target = if (audioEnabled()) (maxVol * mediaVolumePercent() / 100.0).toInt().coerceIn(0, maxVol) else 0
            am.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
        } catch (_: Exception) {}

        // Every step below needs device owner.
        if (!isDeviceOwner()) return

        applyProfileHardwarePolicies()

        try {
            // The date/time and locale locks default to on when the preference has never been
            // written.
            if (prefs.getBoolean("profile_lock_date_time", true)) dpm.addUserRestriction(admin, UserManager.DISALLOW_CONFIG_DATE_TIME)
            else dpm.clearUserRestriction(admin, UserManager.DISALLOW_CONFIG_DATE_TIME)
        } catch (_: Exception) {}

        try {
            if (prefs.getBoolean("profile_lock_locale", true)) dpm.addUserRestriction(admin, UserManager.DISALLOW_CONFIG_LOCALE)
            else dpm.clearUserRestriction(admin, UserManager.DISALLOW_CONFIG_LOCALE)
        } catch (_: Exception) {}

        try {
            val timezone = timezoneId()
            // A blank time zone ID leaves the current zone unchanged.
            if (timezone.isNotBlank()) dpm.setTimeZone(admin, timezone)
        } catch (_: Exception) {}

        try {
            // Brightness mode is forced to manual before the level is written. Integer math maps
            // 0–100% onto 1–255: 0% gives 1, 50% gives 1 + 12700/100 = 128, and 100% gives 255.
            // The coerce also bounds percentages outside 0–100.
            dpm.setSystemSetting(admin, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL.toString())
            val brightness = (1 + (brightnessPercent() * 254 / 100)).coerceIn(1, 255)
            dpm.setSystemSetting(admin, Settings.System.SCREEN_BRIGHTNESS, brightness.toString())
        } catch (_: Exception) {}

        try {
            val seconds = screenTimeoutSeconds()
            // 0 seconds becomes Int.MAX_VALUE milliseconds. Other values are clamped to 15 s to 24
            // h, so 5 gives 15000 ms and 100000 gives 86400000 ms.
            val timeout = if (seconds == 0) Int.MAX_VALUE.toLong() else seconds.toLong().coerceIn(15L, 86400L) * 1000L
            dpm.setSystemSetting(admin, Settings.System.SCREEN_OFF_TIMEOUT, timeout.toString())
            dpm.setGlobalSetting(admin, "stay_on_while_plugged_in", if (stayAwakeWhilePlugged()) "7" else "0")
        } catch (_: Exception) {}

        // Rotation is attempted only with the write-settings permission. Every path, including a
        // thrown exception, stores a result under auto_rotate_status.
        if (Settings.System.canWrite(context)) {
            try {
                val rotationEnabled = autoRotateEnabled()
                // A false return gets its own status text, separate from a thrown exception.
                val rotationApplied = applyRotationPreference(rotationEnabled)
                prefs.edit().putString(
                    "auto_rotate_status",
                    if (rotationApplied) { if (rotationEnabled) "Aktiviert" else "Deaktiviert" }
                    else "Android hat die Änderung abgelehnt"
                ).apply()
            } catch (e: Exception) {
                prefs.edit().putString("auto_rotate_status", "Fehler: ${e.javaClass.simpleName}").apply()
            }
        } else {
            prefs.edit().putString("auto_rotate_status", "Berechtigung 'Systemeinstellungen ändern' fehlt").apply()
        }
    }

    /**
     * Maps a kind/key pair to a fixed file name by hashing "kind:key" with SHA-256 and keeping the
     * first 10 bytes as two hex digits each, giving 20 hex characters. The same pair always yields
     * the same file.
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun launcherIconFile(kind: String, key: String): File {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$kind:$key".toByteArray())
            .take(10)
            .joinToString("") { "%02x".format(it) }
        return File(context.filesDir, "launcher_icon_$digest.png")
    }

    /*
     * Downloads the images whose URLs are stored in the "mdm_kiosk" preferences (launcher icons, a
     * setup wallpaper, the launcher wallpaper, and an update-maintenance wallpaper and logo),
     * re-encodes them as PNG into the app's files directory, and in some cases also sets the system
     * wallpaper. Each asset compares a wanted revision with a stored applied revision. The applied
     * revision is written only after the file has been saved, or deleted for a blank URL, so a failed
     * download is retried on the next call. Every connection is disconnected in a finally block. The
     * calls do blocking network I/O.
     */


    /**
     * Gathers one entry per allowed app or web link that has an icon URL, then downloads,
     * downscales and stores each one whose stored revision differs. A failure for one icon skips
     * only that icon.
     */
    private fun syncLauncherIconsIfNeeded() {
        val wanted = allowedApps().mapNotNull { app ->
            app.iconUrl?.let { Wanted("app", app.packageName, it, app.iconRevision) }
        } + webLinks().mapNotNull { link ->
            link.iconUrl?.let { Wanted("link", link.itemKey, it, link.iconRevision) }
        }
        wanted.forEach { item ->
            val revisionKey = "launcher_icon_rev_${item.kind}_${item.key}"
            val file = launcherIconFile(item.kind, item.key)
            // Both checks are needed: a deleted file is fetched again even if its revision
            // matches. The -1 default makes a never-seen icon download unless its revision is
            // itself -1.
            if (file.exists() && prefs.getInt(revisionKey, -1) == item.revision) return@forEach
            var connection: HttpURLConnection? = null
            try {
                connection = WaltroneTls.openConnection(context, item.url)
                connection.connectTimeout = 8000
                connection.readTimeout = 12000
                connection.requestMethod = "GET"
                // Returns without storing the revision, so the icon is tried again on the next
                // sync.
                if (connection.responseCode !in 200..299) return@forEach
                val bytes = connection.inputStream.use { input ->
                    val buffer = ByteArray(8192)
                    val output = ByteArrayOutputStream()
                    var total = 0
                    // Copies the stream in 8 KiB chunks while counting bytes. Passing 1 MiB
                    // throws, the catch below drops it, and nothing is written.
                    while (true) {
                        val read = input.read(buffer)
                        if (read <= 0) break
                        total += read
                        if (total > 1024 * 1024) throw IllegalArgumentException("Icon zu groß")
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray()
                }
                // A bounds-only decode reads the dimensions without allocating pixels. Bytes that
                // are not an image leave the width or height at zero or below and are skipped.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@forEach
                // Halve the decode size until both sides fit within 512 px
                var sample = 1
                // Example: 2000x1200 needs 2000/2=1000, then 2000/4=500 and 1200/4=300, so the
                // sample is 4 and the icon decodes at about 500x300.
                while (bounds.outWidth / sample > 512 || bounds.outHeight / sample > 512) sample *= 2
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return@forEach
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 95, it) }
                // Stored only after the PNG is written, so a failed compress or write leaves the
                // old revision in place.
                prefs.edit().putInt(revisionKey, item.revision).apply()
            } catch (_: Exception) {
            } finally {
                connection?.disconnect()
            }
        }
    }

    /**
     * Follows the same revision rule for the setup wallpaper. Its file is saved whenever it
     * changes, but the system wallpaper is replaced only in the case below.
     */
    private fun syncSetupWallpaperIfNeeded() {
        val url = prefs.getString("setup_wallpaper_url", null)
        val revision = prefs.getInt("setup_wallpaper_revision", 0)
        // The revision defaults to 0 and the applied revision to -1, so the first call always gets
        // past this check.
        if (revision == prefs.getInt("setup_wallpaper_applied_revision", -1)) return
        // A blank URL clears the stored image and marks the revision as applied, so the deletion
        // is not repeated.
        if (url.isNullOrBlank()) {
            try { setupWallpaperFile.delete() } catch (_: Exception) {}
            prefs.edit().putInt("setup_wallpaper_applied_revision", revision).apply()
            return
        }
        var connection: HttpURLConnection? = null
        try {
            connection = WaltroneTls.openConnection(context, url)
            connection.connectTimeout = 10000
            connection.readTimeout = 15000
            connection.requestMethod = "GET"
            if (connection.responseCode !in 200..299) return
            val bitmap = connection.inputStream.use(BitmapFactory::decodeStream) ?: return
            FileOutputStream(setupWallpaperFile).use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 95, out) }
            // Sets the system wallpaper only while Android setup is incomplete or no profile name
            // is set.
            if (!isAndroidSetupComplete() || profileName().isNullOrBlank()) {
                try { WallpaperManager.getInstance(context).setBitmap(bitmap) } catch (_: Exception) {}
            }
            prefs.edit().putInt("setup_wallpaper_applied_revision", revision).apply()
        } catch (_: Exception) {
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Unlike the other syncs, this one records each outcome in "wallpaper_status" so it can be
     * shown.
     */
    private fun syncWallpaperIfNeeded() {
        val url = prefs.getString("wallpaper_url", null)
        val revision = prefs.getInt("wallpaper_revision", 0)
        // When already applied, the status is still refreshed from the URL and file state, e.g. a
        // deleted file reports that the wallpaper is still awaited.
        if (revision == prefs.getInt("wallpaper_applied_revision", -1)) {
            val status = if (url.isNullOrBlank()) "Kein Wallpaper" else if (wallpaperFile.exists()) "Aktuell" else "Wartet auf Wallpaper"
            prefs.edit().putString("wallpaper_status", status).apply()
            return
        }
        if (url.isNullOrBlank()) {
            try { wallpaperFile.delete() } catch (_: Exception) {}
            prefs.edit().putInt("wallpaper_applied_revision", revision).putString("wallpaper_status", "Kein Wallpaper").apply()
            return
        }
        // Written before the request, so the status shows the transfer while it is running.
        prefs.edit().putString("wallpaper_status", "Download läuft").apply()
        var connection: HttpURLConnection? = null
        try {
            connection = WaltroneTls.openConnection(context, url)
            connection.connectTimeout = 10000
            connection.readTimeout = 15000
            connection.requestMethod = "GET"
            if (connection.responseCode !in 200..299) {
                prefs.edit().putString("wallpaper_status", "Fehler HTTP ${connection.responseCode}").apply()
                return
            }
            val bitmap = connection.inputStream.use(BitmapFactory::decodeStream)
                ?: run {
                    prefs.edit().putString("wallpaper_status", "Fehler: Bild konnte nicht gelesen werden").apply()
                    return
                }
            FileOutputStream(wallpaperFile).use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 95, out) }
            // A failure to set the system wallpaper does not block the revision. The launcher copy
            // already exists, and the status names the exception class.
            val systemStatus = try {
                WallpaperManager.getInstance(context).setBitmap(bitmap)
                "Aktuell"
            } catch (e: Exception) {
                "Aktuell im Launcher; System-Wallpaper: ${e.javaClass.simpleName}"
            }
            prefs.edit().putInt("wallpaper_applied_revision", revision).putString("wallpaper_status", systemStatus).apply()
        } catch (e: Exception) {
            // The applied revision is left unchanged here, so the next call downloads again.
            prefs.edit().putString("wallpaper_status", "Fehler: ${e.javaClass.simpleName}: ${e.message ?: "unbekannt"}").apply()
        } finally {
            connection?.disconnect()
        }
    }

    private fun syncUpdateMaintenanceAssetsIfNeeded() {
        syncUpdateMaintenanceAsset("wallpaper", updateMaintenanceWallpaperFile)
        syncUpdateMaintenanceAsset("logo", updateMaintenanceLogoFile)
    }

    /**
     * The kind string picks the preference keys, e.g. "logo" reads
     * "system_update_maintenance_logo_url". Unlike the launcher wallpaper, it never touches the
     * system wallpaper.
     */
    private fun syncUpdateMaintenanceAsset(kind: String, target: File) {
        val url = prefs.getString("system_update_maintenance_${kind}_url", null)
        val revision = prefs.getInt("system_update_maintenance_${kind}_revision", 0)
        val revisionKey = "system_update_maintenance_${kind}_applied_revision"
        if (revision == prefs.getInt(revisionKey, -1)) return
        if (url.isNullOrBlank()) {
            try { target.delete() } catch (_: Exception) {}
            prefs.edit().putInt(revisionKey, revision).apply()
            return
        }
        var connection: HttpURLConnection? = null
        try {
            connection = WaltroneTls.openConnection(context, url)
            connection.connectTimeout = 10000
            connection.readTimeout = 15000
            connection.requestMethod = "GET"
            if (connection.responseCode !in 200..299) return
            val bitmap = connection.inputStream.use(BitmapFactory::decodeStream) ?: return
            FileOutputStream(target).use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 95, out) }
            prefs.edit().putInt(revisionKey, revision).apply()
        } catch (_: Exception) {
        } finally {
            connection?.disconnect()
        }
    }

    /*
     * Turns kiosk policy getters into device-owner lock-task settings, undoes those settings for setup
     * or maintenance, starts a home screen or this app's MainActivity as fallbacks, and styles the
     * system bars of an activity. Every policy call goes through dpm with the admin component, and
     * each is wrapped so that a rejected call is skipped silently. The maintenance alarm is scheduled
     * and cancelled through the same PendingIntent built by maintenancePendingIntent. applySystemUi
     * returns early in admin or maintenance mode, so kiosk bar styling applies only outside those
     * modes.
     */


    data class ReleaseResult(val success: Boolean, val message: String)
    data class LauncherApp(
        val packageName: String,
        val label: String,
        val position: Int,
        val iconUrl: String?,
        val iconRevision: Int
    )
    data class WebLink(
        val itemKey: String,
        val label: String,
        val url: String,
        val position: Int,
        val iconUrl: String?,
        val iconRevision: Int
    )

    /**
     * Does nothing unless the app is device owner and kiosk is enabled, so calling it otherwise leaves
     * any earlier allowlist and features in place.
     */
    private fun applyLockTaskAllowlist() {
        if (!isDeviceOwner() || !isKioskEnabled()) return
        // The linked set drops duplicates and keeps insertion order, with this app's own package first
        // so it can always run in lock task.
        val packages = linkedSetOf(
            context.packageName,
        )
        allowedApps().forEach { packages.add(it.packageName) }
        // The camera package is added only when the button is shown and the policy is not "off"; if
        // resolution fails or finds nothing, the set is unchanged.
        if (showCameraButton() && cameraPolicy() != "off") {
            try {
                val camera = Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
                context.packageManager.resolveActivity(camera, 0)?.activityInfo?.packageName?.let { packages.add(it) }
            } catch (_: Exception) {}
        }
        if ((isAdminMode() && allowAndroidSettings())) {
            packages.add("com.android.settings")
        }

        // The allowlist is set before the feature mask, and a failure here does not stop the features
        // from being applied.
        try { dpm.setLockTaskPackages(admin, packages.toTypedArray()) } catch (_: Exception) {}

        // Admin mode gets a fixed mask of five features regardless of the individual toggles.
        val features = if (isAdminMode()) {
            DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO or
                DevicePolicyManager.LOCK_TASK_FEATURE_NOTIFICATIONS or
                DevicePolicyManager.LOCK_TASK_FEATURE_HOME or
                DevicePolicyManager.LOCK_TASK_FEATURE_OVERVIEW or
                DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS
        } else {
            // Home is granted whenever any control that needs it is on, for example allowOverview true
            // with allowHome false still yields HOME plus OVERVIEW.
            val controlledHome = allowHome() || allowOverview() || allowQuickMenu() || nativeQuickSettingsRequested()
            var flags = 0
            if (controlledHome) flags = flags or DevicePolicyManager.LOCK_TASK_FEATURE_HOME
            if (allowOverview()) flags = flags or DevicePolicyManager.LOCK_TASK_FEATURE_OVERVIEW
            if (allowPowerMenu()) flags = flags or DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS
            // With blockStatusBar true and allowQuickMenu false, SYSTEM_INFO is left out;
            // allowQuickMenu true always adds it back along with NOTIFICATIONS.
            if (!blockStatusBar() || allowQuickMenu()) flags = flags or DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO
            if (allowQuickMenu()) flags = flags or DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO or DevicePolicyManager.LOCK_TASK_FEATURE_NOTIFICATIONS
            flags
        }
        try { dpm.setLockTaskFeatures(admin, features) } catch (_: Exception) {}
    }

    /**
     * Returns the device to an unrestricted state: status bar and keyguard enabled, this app's
     * preferred home cleared, an empty allowlist and no lock-task features. Each step has its own try
     * so one failure does not skip the rest.
     */
    private fun releaseKioskControlsForAndroidSetup() {
        if (!isDeviceOwner()) return
        try { dpm.setStatusBarDisabled(admin, false) } catch (_: Exception) {}
        try { dpm.setKeyguardDisabled(admin, false) } catch (_: Exception) {}
        try { dpm.clearPackagePersistentPreferredActivities(admin, context.packageName) } catch (_: Exception) {}
        try { dpm.setLockTaskPackages(admin, emptyArray()) } catch (_: Exception) {}
        try { dpm.setLockTaskFeatures(admin, 0) } catch (_: Exception) {}
    }

    /**
     * Performs the same five release steps as the setup variant, in the same order, each failing
     * independently.
     */
    private fun releaseKioskControlsForMaintenance() {
        if (!isDeviceOwner()) return
        try { dpm.setStatusBarDisabled(admin, false) } catch (_: Exception) {}
        try { dpm.setKeyguardDisabled(admin, false) } catch (_: Exception) {}
        try { dpm.clearPackagePersistentPreferredActivities(admin, context.packageName) } catch (_: Exception) {}
        try { dpm.setLockTaskPackages(admin, emptyArray()) } catch (_: Exception) {}
        try { dpm.setLockTaskFeatures(admin, 0) } catch (_: Exception) {}
    }

    /**
     * Returns true only when a home activity from another package was started; if none is found it
     * opens the home settings screen and returns false even when that succeeds.
     */
    private fun launchNormalHome(): Boolean {
        val homeIntent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME)

        if (isDeviceOwner()) {
            // As device owner, enables system apps that handle the home intent, so a disabled stock
            // launcher can appear among the candidates below.
            try { dpm.enableSystemApp(admin, homeIntent) } catch (_: Exception) {}
        }

        try {
            val candidates = context.packageManager.queryIntentActivities(homeIntent, 0)
                .filterNot { it.activityInfo.packageName == context.packageName }
            // Prefers a candidate with FLAG_SYSTEM set and otherwise takes the first non-system one;
            // with no candidates it falls through to home settings.
            val preferred = candidates.firstOrNull { resolve ->
                resolve.activityInfo.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM != 0
            } ?: candidates.firstOrNull()
            if (preferred != null) {
                context.startActivity(
                    Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME)
                        .setComponent(ComponentName(preferred.activityInfo.packageName, preferred.activityInfo.name))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                )
                return true
            }
        } catch (_: Exception) {}

        return try {
            context.startActivity(
                Intent(Settings.ACTION_HOME_SETTINGS).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
            false
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Tries three ways in turn and returns true as soon as one start call does not throw; the last
     * resort is a generic home intent.
     */
    private fun launchWaltrone(): Boolean {
        val intent = Intent(context, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }

        try {
            context.startActivity(intent)
            return true
        } catch (_: Exception) {}

        try {
            // Request code 7002 keeps this PendingIntent apart from the maintenance broadcast, which
            // uses 7001.
            val pending = PendingIntent.getActivity(
                context,
                7002,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            pending.send()
            return true
        } catch (_: Exception) {}

        return try {
            context.startActivity(
                Intent(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_HOME)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            )
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The same action, receiver and request code each time make the platform return a matching
     * PendingIntent, which is what lets cancelMaintenanceAlarm remove the alarm set by
     * scheduleMaintenanceAlarm.
     */
    private fun maintenancePendingIntent(): PendingIntent {
        val intent = Intent(context, MaintenanceReceiver::class.java)
            .setAction("com.example.mdmagent.END_MAINTENANCE")
        return PendingIntent.getBroadcast(
            context,
            7001,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * until is a wall-clock time in epoch milliseconds because of RTC_WAKEUP; setAndAllowWhileIdle may
     * fire during idle but is not exact.
     */
    private fun scheduleMaintenanceAlarm(until: Long) {
        try {
            val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, until, maintenancePendingIntent())
        } catch (_: Exception) {}
    }

    private fun cancelMaintenanceAlarm() {
        try {
            val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarm.cancel(maintenancePendingIntent())
        } catch (_: Exception) {}
    }

    /**
     * Any state other than NONE counts, so both pinned and locked lock-task modes return true.
     */
    private fun isInLockTask(): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }

    /**
     * Checking first avoids calling stopLockTask when the activity is not in lock task; errors from
     * the call are ignored.
     */
    private fun stopLockTaskIfNeeded(activity: Activity) {
        if (!isInLockTask()) return
        try {
            activity.stopLockTask()
        } catch (_: Exception) {}
    }

    /**
     * Admin or maintenance mode shows both bars and returns; otherwise the kiosk toggles decide which
     * bars are hidden.
     */
    private fun applySystemUi(activity: Activity) {
        if (isAdminMode() || isMaintenanceMode()) {
            try {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            } catch (_: Exception) {}

            @Suppress("DEPRECATION")
            activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                try {
                    activity.window.setDecorFitsSystemWindows(true)
                    val controller = activity.window.insetsController
                    controller?.show(
                        android.view.WindowInsets.Type.statusBars() or
                            android.view.WindowInsets.Type.navigationBars()
                    )
                } catch (_: Exception) {}
            }
            return
        }

        try {
            activity.window.setNavigationBarColor(Color.rgb(8, 17, 31))
            activity.window.setNavigationBarDividerColor(Color.rgb(8, 17, 31))
            activity.window.setNavigationBarContrastEnforced(false)
        } catch (_: Exception) {}

        // Native quick settings or the quick menu always keep the status bar visible; it is hidden
        // only when blockStatusBar is on and neither of those is set.
        val blockStatus = !nativeQuickSettingsMode() && blockStatusBar() && !allowQuickMenu()
        // "show" forces the navigation bar on and "hide" overrides showNavigationBar; for example,
        // "hide" with showNavigationBar true still gives false unless quick settings or the quick menu
        // is on.
        val showTaskbar = nativeQuickSettingsMode() || allowQuickMenu() || (androidTaskbarMode() == "show") || (androidTaskbarMode() != "hide" && showNavigationBar())

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            try {
                activity.window.setDecorFitsSystemWindows(true)
                val controller = activity.window.insetsController
                if (blockStatus) controller?.hide(android.view.WindowInsets.Type.statusBars()) else controller?.show(android.view.WindowInsets.Type.statusBars())
                if (showTaskbar) controller?.show(android.view.WindowInsets.Type.navigationBars()) else controller?.hide(android.view.WindowInsets.Type.navigationBars())
                // Hidden bars can be revealed briefly by a swipe and then hide again.
                controller?.systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } catch (_: Exception) {}
        }

        @Suppress("DEPRECATION")
        run {
            // Legacy flags mirror the same two decisions for the four combinations of blockStatus and
            // showTaskbar; IMMERSIVE_STICKY keeps swiped-in bars transient.
            val transientFlags =
                if (blockStatus && !showTaskbar) {
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                } else if (blockStatus && showTaskbar) {
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN
                } else if (!blockStatus && !showTaskbar) {
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                } else {
                    // With both bars shown, zero clears any flags set by an earlier call.
                    0
                }
            activity.window.decorView.systemUiVisibility = transientFlags
        }
    }

    /**
     * Always returns false, whatever the policy.
     */
    fun showDeviceInfoHeader(): Boolean = false
}
