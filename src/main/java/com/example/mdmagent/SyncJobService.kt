/*
 * Background sync of the agent. schedule keeps a periodic job, scheduleImmediate queues a one-off
 * run, scheduleProvisioningFinalize a run that first finishes enrollment from the provisioning
 * data, and scheduleMaintenancePoll a short-interval poll while maintenance mode lasts. One run
 * (runSync) sends a heartbeat, hands the served policy to KioskManager.savePolicy, carries out each
 * queued command through the KioskManager call that exists for it and reports its result, uploads
 * the boot diagnostics and a changed display report, and starts the LAN discovery.
 */
package com.example.mdmagent

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle
import android.util.Base64
import org.json.JSONObject

class SyncJobService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        val reason = params.extras.getString(EXTRA_REASON, REASON_SYNC)
        Thread {
            try {
                runSync(applicationContext, reason)
            } finally {
                jobFinished(params, false)
            }
        }.start()
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true

    companion object {
        private const val JOB_PERIODIC = 7101
        private const val JOB_IMMEDIATE = 7102
        private const val JOB_FINALIZE = 7103
        private const val JOB_MAINTENANCE = 7104
        private const val EXTRA_REASON = "reason"
        const val REASON_SYNC = "sync"
        const val REASON_FINALIZE = "provisioning_finalize"
        const val REASON_MAINTENANCE = "maintenance_poll"

        data class SyncResult(val success: Boolean, val message: String)

        fun schedule(context: Context) = submit(context, JOB_PERIODIC, REASON_SYNC) { setPeriodic(15 * 60_000L) }

        fun scheduleImmediate(context: Context) = submit(context, JOB_IMMEDIATE, REASON_SYNC) { setOverrideDeadline(0L) }

        fun scheduleProvisioningFinalize(context: Context) =
            submit(context, JOB_FINALIZE, REASON_FINALIZE) { setMinimumLatency(2_000L).setOverrideDeadline(10_000L) }

        fun scheduleMaintenancePoll(context: Context) =
            submit(context, JOB_MAINTENANCE, REASON_MAINTENANCE) { setMinimumLatency(60_000L).setOverrideDeadline(90_000L) }

        fun cancelMaintenancePoll(context: Context) {
            runCatching { (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).cancel(JOB_MAINTENANCE) }
        }

        private fun submit(context: Context, id: Int, reason: String, timing: JobInfo.Builder.() -> JobInfo.Builder) {
            runCatching {
                val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                val builder = JobInfo.Builder(id, ComponentName(context, SyncJobService::class.java))
                    .setExtras(PersistableBundle().apply { putString(EXTRA_REASON, reason) })
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                scheduler.schedule(builder.timing().build())
            }.onFailure { LocalDiagnostics.record(context, "SYNC-009", "Sync-Job nicht planbar: ${it.javaClass.simpleName}") }
        }

        /** One whole sync run; returns whether the server was reached and what happened. */
        fun runSync(context: Context, reason: String = REASON_SYNC): SyncResult {
            if (reason == REASON_FINALIZE) {
                runCatching { ProvisioningStore.autoEnroll(context) }
            }
            val client = AgentClient(context)
            if (!client.isRegistered()) return SyncResult(false, "Nicht registriert")
            val km = KioskManager(context)
            val result = try {
                val answer = client.sync(deviceState(context, km))
                answer.optJSONObject("policy")?.let { savePolicy(km, it) }
                val commands = answer.optJSONArray("commands")
                for (i in 0 until (commands?.length() ?: 0)) {
                    val command = commands!!.optJSONObject(i) ?: continue
                    val outcome = try {
                        execute(context, km, client, command)
                    } catch (error: Exception) {
                        KioskManager.ReleaseResult(false, "Fehler: ${error.message ?: error.javaClass.simpleName}")
                    }
                    runCatching { client.reportCommand(command.optInt("id"), outcome.success, outcome.message) }
                }
                uploadReports(context, client)
                prefsOf(context).edit().putLong("last_sync_at", System.currentTimeMillis()).putString("last_sync_status", "OK").apply()
                LocalDiagnostics.record(context, "SYNC-001", "Synchronisierung erfolgreich")
                SyncResult(true, "Synchronisiert")
            } catch (error: Exception) {
                val message = "Sync fehlgeschlagen: ${error.message ?: error.javaClass.simpleName}"
                prefsOf(context).edit().putString("last_sync_status", message).apply()
                LocalDiagnostics.record(context, "SYNC-002", message.take(160))
                SyncResult(false, message)
            }
            if (reason == REASON_FINALIZE && AndroidSetupState.isComplete(context)) km.applyDevicePolicy()
            if (km.isMaintenanceMode()) scheduleMaintenancePoll(context)
            SecureLanDiscovery.schedule(context)
            return result
        }

        private fun prefsOf(context: Context) = context.getSharedPreferences("mdm", Context.MODE_PRIVATE)

        private fun deviceState(context: Context, km: KioskManager): JSONObject = JSONObject()
            .put("agent_version", AgentClient.installedVersion(context))
            .put("device_name", km.deviceName())
            .put("device_owner", km.isDeviceOwner())
            .put("kiosk_enabled", km.isKioskEnabled())
            .put("admin_mode", km.isAdminMode())
            .put("maintenance", km.isMaintenanceMode())
            .put("user_lock", km.isUserLockActive())
            .put("remote_lock", km.isRemoteDeviceLockActive())
            .put("android_setup_complete", km.isAndroidSetupComplete())
            .put("boot_id", LocalDiagnostics.bootId(context))

        private fun uploadReports(context: Context, client: AgentClient) {
            if (LocalDiagnostics.needsBootUpload(context)) {
                runCatching { client.uploadDiagnostics(LocalDiagnostics.report(context)) }
                    .onSuccess { LocalDiagnostics.markBootUploaded(context) }
            }
            val display = DeviceDisplayReport.lastMeasurement(context) ?: return
            val prefs = prefsOf(context)
            if (prefs.getString("display_report_uploaded", "") == display.toString()) return
            runCatching { client.uploadDisplayReport(display) }
                .onSuccess { prefs.edit().putString("display_report_uploaded", display.toString()).apply() }
        }

        private fun JSONObject.optStringOrNull(key: String): String? =
            if (has(key) && !isNull(key)) optString(key) else null

        /** Every policy field under the preference key that KioskManager stores it in. */
        fun savePolicy(km: KioskManager, p: JSONObject) = km.savePolicy(
            deviceName = p.optStringOrNull("device_name"),
            enabled = p.optBoolean("kiosk_enabled", false),
            managementMode = p.optString("management_mode", "device_owner"),
            pinSalt = p.optStringOrNull("admin_pin_salt"),
            pinHash = p.optStringOrNull("admin_pin_hash"),
            iterations = p.optInt("admin_pin_iterations", 150_000),
            timeoutSeconds = p.optInt("admin_timeout_seconds", 900),
            updatedAt = p.optStringOrNull("policy_updated_at"),
            profileName = p.optStringOrNull("profile_name"),
            groupName = p.optStringOrNull("group_name"),
            allowedAppsJson = p.optString("allowed_apps_json", "[]"),
            webLinksJson = p.optString("web_links_json", "[]"),
            mediaVolumePercent = p.optInt("media_volume_percent", 70),
            brightnessPercent = p.optInt("brightness_percent", 80),
            screenTimeoutSeconds = p.optInt("screen_timeout_seconds", 300),
            stayAwakeWhilePlugged = p.optBoolean("stay_awake_while_plugged", true),
            autoRotateEnabled = p.optBoolean("auto_rotate_enabled", false),
            agentDefaultViewer = p.optBoolean("agent_default_viewer", true),
            wallpaperUrl = p.optStringOrNull("wallpaper_url"),
            wallpaperRevision = p.optInt("wallpaper_revision", 0),
            setupWallpaperUrl = p.optStringOrNull("setup_wallpaper_url"),
            setupWallpaperRevision = p.optInt("setup_wallpaper_revision", 0),
            localeTag = p.optString("profile_locale", "de-DE"),
            timezoneId = p.optString("profile_timezone", "Europe/Berlin"),
            lockLocale = p.optBoolean("profile_lock_locale", true),
            lockDateTime = p.optBoolean("profile_lock_date_time", true),
            blockStatusBar = p.optBoolean("kiosk_block_status_bar", true),
            allowPowerMenu = p.optBoolean("kiosk_allow_power_menu", false),
            allowQuickMenu = p.optBoolean("kiosk_allow_quick_menu", false),
            allowAndroidSettings = p.optBoolean("kiosk_allow_android_settings", true),
            nativeQuickSettings = p.optBoolean("kiosk_native_quick_settings", false),
            maintenanceAllowed = p.optBoolean("maintenance_allowed", true),
            maintenanceTimeoutSeconds = p.optInt("maintenance_timeout_seconds", 900),
            launcherColumns = p.optInt("launcher_columns", 5),
            launcherCompactTiles = p.optBoolean("launcher_compact_tiles", true),
            smartControlSeparatePage = p.optBoolean("smart_control_separate_page", false),
            launcherIconSize = p.optString("launcher_icon_size", "normal"),
            showWaltroneHeader = p.optBoolean("kiosk_show_waltrone_header", true),
            showHttpsIndicator = p.optBoolean("kiosk_show_https_indicator", true),
            showDeviceInfoHeader = p.optBoolean("kiosk_show_device_info_header", false),
            showHeaderDate = p.optBoolean("kiosk_show_date", true),
            showHeaderTime = p.optBoolean("kiosk_show_time", true),
            showHeaderSeconds = p.optBoolean("kiosk_show_seconds", true),
            showHeaderDeviceName = p.optBoolean("kiosk_show_device_name", true),
            showHeaderWifi = p.optBoolean("kiosk_show_wifi", false),
            showHeaderProfileName = p.optBoolean("kiosk_show_profile_name", true),
            showHeaderBattery = p.optBoolean("kiosk_show_battery", true),
            statusIconsEnabled = p.optBoolean("kiosk_status_enabled", true),
            showStatusServer = p.optBoolean("kiosk_status_show_server", true),
            showStatusMute = p.optBoolean("kiosk_status_show_mute", true),
            showStatusRotation = p.optBoolean("kiosk_status_show_rotation", true),
            showStatusUpdate = p.optBoolean("kiosk_status_show_update", true),
            infoShowAdb = p.optBoolean("kiosk_info_show_adb", true),
            infoShowMicrophone = p.optBoolean("kiosk_info_show_microphone", true),
            infoShowLocation = p.optBoolean("kiosk_info_show_location", true),
            infoShowUsb = p.optBoolean("kiosk_info_show_usb", true),
            infoShowBluetooth = p.optBoolean("kiosk_info_show_bluetooth", true),
            infoShowDeviceOwner = p.optBoolean("kiosk_info_show_device_owner", true),
            infoShowScreenTimeout = p.optBoolean("kiosk_info_show_screen_timeout", true),
            cameraPolicy = p.optString("camera_policy", "user"),
            microphonePolicy = p.optString("microphone_policy", "off"),
            locationPolicy = p.optString("location_policy", "user"),
            usbDataEnabled = p.optBoolean("usb_data_enabled", false),
            bluetoothEnabled = p.optBoolean("bluetooth_enabled", false),
            nfcPolicy = p.optString("nfc_policy", "user"),
            uwbPolicy = p.optString("uwb_policy", "user"),
            threadPolicy = p.optString("thread_policy", "user"),
            audioEnabled = p.optBoolean("audio_enabled", true),
            remotePhotoAllowed = p.optBoolean("remote_photo_allowed", false),
            showCameraButton = p.optBoolean("kiosk_show_camera_button", false),
            showDownloadsTile = p.optBoolean("kiosk_show_downloads_tile", false),
            downloadsAutoEnabled = p.optBoolean("kiosk_downloads_auto_enabled", false),
            downloadsEditEnabled = p.optBoolean("kiosk_downloads_edit_enabled", true),
            systemUpdateMode = p.optString("system_update_profile_mode", "windowed"),
            systemUpdateWindowStartMinutes = p.optInt("system_update_window_start_minutes", 120),
            systemUpdateWindowEndMinutes = p.optInt("system_update_window_end_minutes", 300),
            systemUpdateUserAllowed = p.optBoolean("system_update_user_allowed", true),
            systemUpdateMaintenanceEnabled = p.optBoolean("system_update_maintenance_enabled", true),
            systemUpdateAutoReboot = p.optBoolean("system_update_auto_reboot", true),
            systemUpdateMaintenanceTitle = p.optString("system_update_maintenance_title", "Wartung läuft"),
            systemUpdateMaintenanceText = p.optString("system_update_maintenance_text", "NORVANTA installiert gerade ein Systemupdate. Das Gerät kann automatisch neu starten."),
            systemUpdateMaintenanceBgColor = p.optString("system_update_maintenance_bg_color", "#0f172a"),
            systemUpdateMaintenanceTextColor = p.optString("system_update_maintenance_text_color", "#ffffff"),
            systemUpdateMaintenanceWallpaperUrl = p.optStringOrNull("system_update_maintenance_wallpaper_url"),
            systemUpdateMaintenanceWallpaperRevision = p.optInt("system_update_maintenance_wallpaper_revision", 0),
            systemUpdateMaintenanceLogoUrl = p.optStringOrNull("system_update_maintenance_logo_url"),
            systemUpdateMaintenanceLogoRevision = p.optInt("system_update_maintenance_logo_revision", 0),
            lockscreenEnabled = p.optBoolean("kiosk_lockscreen_enabled", false),
            showSyncButton = p.optBoolean("kiosk_show_sync_button", true),
            showAdminButton = p.optBoolean("kiosk_show_admin_button", true),
            showInfoButton = p.optBoolean("kiosk_show_info_button", true),
            allowUiRebuild = p.optBoolean("kiosk_allow_ui_rebuild", true),
            showCloseAppsButton = p.optBoolean("kiosk_show_close_apps_button", true),
            showTitle = p.optBoolean("kiosk_show_title", false),
            showNavigationBar = p.optBoolean("kiosk_show_navigation_bar", true),
            androidTaskbarMode = p.optString("kiosk_android_taskbar_mode", "auto"),
            allowOverview = p.optBoolean("kiosk_allow_overview", true),
            allowHome = p.optBoolean("kiosk_allow_home", true),
            allowBack = p.optBoolean("kiosk_allow_back", true),
            mdmCreator = p.optString("mdm_creator", ""),
            mdmWebsite = p.optString("mdm_website", ""),
        )

        private fun execute(context: Context, km: KioskManager, client: AgentClient, command: JSONObject): KioskManager.ReleaseResult {
            val payload = command.optJSONObject("payload") ?: JSONObject()
            val ok = { message: String -> KioskManager.ReleaseResult(true, message) }
            return when (command.optString("type")) {
                "remote_admin" -> km.grantRemoteAdminMode()
                "mdm_admin" -> km.grantMdmAdminMode()
                "revoke_remote_admin" -> { km.revokeRemoteAdminModeIfNeeded(); ok("Fern-Administration beendet") }
                "device_lock" -> {
                    km.setRemoteDeviceLockActive(payload.optBoolean("active", true))
                    ok(if (km.isRemoteDeviceLockActive()) "Gerätesperre aktiv" else "Gerätesperre aufgehoben")
                }
                "user_lock" -> km.activateUserLock(
                    payload.getString("pin_salt"), payload.getString("pin_hash"), payload.optInt("iterations", 150_000),
                )
                "user_unlock" -> km.clearUserLock()
                "system_update" -> km.requestSystemUpdateNow(false)
                "system_update_pending" -> { km.noteSystemUpdatePending(System.currentTimeMillis()); ok("Systemupdate vorgemerkt") }
                "maintenance_end" -> km.endMaintenanceMode()
                "adb" -> km.setAdbDebugging(payload.optBoolean("enabled"))
                "developer_features" -> km.setDeveloperFeaturesAllowed(payload.optBoolean("allowed"))
                "auto_rotate" -> km.setAutoRotateFromAdmin(payload.optBoolean("enabled"))
                "server_inactive" -> { km.enterServerInactiveState(); ok("Server inaktiv: Kiosk freigegeben") }
                "deprovision" -> {
                    context.startActivity(Intent(context, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra(MainActivity.EXTRA_DEPROVISION, true))
                    ok("Austragung an das Gerät übergeben")
                }
                "notice" -> {
                    val image = payload.optString("image_base64", "").takeIf { it.isNotBlank() }?.let { Base64.decode(it, Base64.DEFAULT) }
                    val shown = CentralNoticeStore.apply(context, payload, image) && CentralNoticeStore.launchIfActive(context)
                    ok(if (shown) "Mitteilung angezeigt" else "Mitteilung nicht neuer als die angezeigte")
                }
                "notice_clear" -> ok(if (CentralNoticeStore.clear(context, payload)) "Mitteilung aufgehoben" else "Keine neuere Aufhebung")
                "file" -> ok("Datei gespeichert: " + RemoteFiles.store(
                    context, payload.getString("name"), payload.optString("mime_type", "application/octet-stream"),
                    client.downloadFile(payload.getString("path")),
                ).name)
                "screenshot", "live", "control" -> RemoteLiveService.start(context, command)
                else -> KioskManager.ReleaseResult(false, "Unbekannter Befehl: ${command.optString("type")}")
            }
        }
    }
}
