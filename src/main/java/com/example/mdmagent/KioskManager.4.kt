/*
 * Controls a device-owner kiosk: it decides whether the kiosk is in force, closes other launcher
 * apps, and switches among kiosk, time-limited maintenance, a timed admin window and a
 * PIN-protected user lock. All mode state lives in the injected SharedPreferences under the keys
 * below, so each check reads stored values fresh. Each mode change is a prefs edit, then a device
 * policy reapply, then bringing the matching screen forward. Most actions first require Device
 * Owner status and report a ReleaseResult with a success flag and a German message. Policy calls
 * are wrapped one by one so that one failing call does not stop the remaining steps.
 */
package com.example.mdmagent

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import android.provider.Settings
import android.util.Base64
import android.view.WindowManager
import java.security.MessageDigest
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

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
 * Holds no state of its own besides the injected services. context supplies the package name and
 * system services, admin is passed to every DevicePolicyManager call, and activityComponent is the
 * target of the persistent HOME preference.
 */
class KioskManager(
    private val context: Context,
    private val prefs: SharedPreferences,
    private val dpm: DevicePolicyManager,
    private val admin: ComponentName,
    private val activityComponent: ComponentName
) {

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

}
