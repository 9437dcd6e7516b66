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
package com.example.mdmagent

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.app.admin.SystemUpdatePolicy
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.os.Build
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.ImageView
import java.io.File
import java.security.MessageDigest
import java.util.Calendar
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class KioskManager(
    private val context: Context,
    private val prefs: SharedPreferences,
    private val dpm: DevicePolicyManager,
    private val admin: ComponentName,
    private val wallpaperFile: File
) {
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
        val until = prefs.getLong("admin_until", 0L)
        return until != 0L && until <= System.currentTimeMillis()
    }

    /**
     * Recomputes a 256-bit PBKDF2-HMAC-SHA256 hash of the PIN with the stored Base64 salt and
     * iteration count (150000 when that key is absent). MessageDigest.isEqual then compares it in
     * constant time with the stored hash. A missing salt or hash, bad Base64 or any crypto
     * exception gives false.
     */
    private fun verifyPin(pin: String): Boolean {
        val saltB64 = prefs.getString("admin_pin_salt", null) ?: return false
        val hashB64 = prefs.getString("admin_pin_hash", null) ?: return false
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
            .remove("admin_until")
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

}
