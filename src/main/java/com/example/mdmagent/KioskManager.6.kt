/*
 * Turns settings held in kiosk_prefs into Android device policy and system settings, and shows
 * locally stored maintenance images. applyPoliciesNow is the entry point: it sets the keyguard
 * state first, then applyManagedSettings sets media volume and, if the app is device owner, runs
 * applyProfileHardwarePolicies followed by the date, locale, time zone, display and rotation
 * settings. Most policy steps sit in their own try block, so one failed DevicePolicyManager call
 * does not stop the steps after it. For NFC, UWB, Thread and rotation, the outcome is written back
 * to the same preferences as status text.
 */
package com.example.mdmagent

import android.app.admin.DevicePolicyManager
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.location.LocationManager
import android.media.AudioManager
import android.nfc.NfcAdapter
import android.os.Build
import android.os.UserManager
import android.provider.Settings
import android.widget.ImageView
import java.io.File
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

class KioskManager(private val context: Context) {

    /**
     * Holds the remote-lock flag, the date/locale lock switches and the last applied USB policy
     * read here, plus the status strings this class writes back.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("kiosk_prefs", Context.MODE_PRIVATE)

    private val dpm: DevicePolicyManager =
        context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    /**
     * Admin component passed to every DevicePolicyManager call that takes one.
     */
    private val admin: ComponentName = KioskDeviceAdminReceiver.getComponent(context)

    /**
     * Both maintenance images live in app-private storage, and a missing file is an expected
     * state. The wallpaper view is cleared when its file is missing, and the logo view is left
     * alone.
     */
    private val updateMaintenanceWallpaperFile: File =
        File(context.filesDir, "update_maintenance_wallpaper.jpg")

    private val updateMaintenanceLogoFile: File =
        File(context.filesDir, "update_maintenance_logo.png")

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

}
