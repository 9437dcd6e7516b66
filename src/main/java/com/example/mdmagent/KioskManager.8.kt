/*
 * Turns kiosk policy getters into device-owner lock-task settings, undoes those settings for setup
 * or maintenance, starts a home screen or this app's MainActivity as fallbacks, and styles the
 * system bars of an activity. Every policy call goes through dpm with the admin component, and
 * each is wrapped so that a rejected call is skipped silently. The maintenance alarm is scheduled
 * and cancelled through the same PendingIntent built by maintenancePendingIntent. applySystemUi
 * returns early in admin or maintenance mode, so kiosk bar styling applies only outside those
 * modes.
 */
package com.example.mdmagent

import android.app.Activity
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.WindowManager

// KioskManager: the lock-task allowlist, the releasing of kiosk controls, the home and
// launcher fallbacks, the maintenance alarm, system UI styling, and the LauncherApp,
// ReleaseResult and WebLink value types.
// Members used here but declared elsewhere in the class:
//   fun allowedApps(): List<LauncherApp>
//   fun blockStatusBar(): Boolean
//   fun allowPowerMenu(): Boolean
//   fun allowQuickMenu(): Boolean
//   fun allowAndroidSettings(): Boolean
//   fun nativeQuickSettingsRequested(): Boolean
//   fun nativeQuickSettingsMode(): Boolean
//   fun cameraPolicy(): String
//   fun showCameraButton(): Boolean
//   fun showNavigationBar(): Boolean
//   fun androidTaskbarMode(): String
//   fun allowOverview(): Boolean
//   fun allowHome(): Boolean
//   fun isKioskEnabled(): Boolean
//   fun isAdminMode(): Boolean
//   fun isMaintenanceMode(): Boolean
//   fun isDeviceOwner(): Boolean
class KioskManager(private val context: Context) {
private val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
/**
 * Every dpm call names this admin component; calls the platform rejects throw, and the surrounding
 * try blocks swallow that.
 */
private val admin = ComponentName(context, DeviceAdminReceiver::class.java)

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
