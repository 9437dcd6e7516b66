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

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.BatteryManager
import java.io.File
import java.security.NoSuchAlgorithmException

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
            .putString("admin_pin_salt", pinSalt)
            .putString("admin_pin_hash", pinHash)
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

}
