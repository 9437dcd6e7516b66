/*
 * Downloads the images whose URLs are stored in the "mdm_kiosk" preferences (launcher icons, a
 * setup wallpaper, the launcher wallpaper, and an update-maintenance wallpaper and logo),
 * re-encodes them as PNG into the app's files directory, and in some cases also sets the system
 * wallpaper. Each asset compares a wanted revision with a stored applied revision. The applied
 * revision is written only after the file has been saved, or deleted for a blank URL, so a failed
 * download is retried on the next call. Every connection is disconnected in a finally block. The
 * calls do blocking network I/O.
 */
package com.example.mdmagent

import android.app.Activity
import android.app.WallpaperManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection

class KioskManager(activity: Activity) {

    private val context: Context = activity.applicationContext
    private val prefs: SharedPreferences = context.getSharedPreferences("mdm_kiosk", Context.MODE_PRIVATE)
    private val wallpaperFile = File(context.filesDir, "kiosk_wallpaper.png")
    private val setupWallpaperFile = File(context.filesDir, "kiosk_setup_wallpaper.png")
    private val updateMaintenanceWallpaperFile = File(context.filesDir, "kiosk_update_maintenance_wallpaper.png")
    private val updateMaintenanceLogoFile = File(context.filesDir, "kiosk_update_maintenance_logo.png")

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

    /**
     * One icon to sync: kind is "app" or "link", and key is the package name or link key.
     */
    private data class Wanted(val kind: String, val key: String, val url: String, val revision: Int)
}
