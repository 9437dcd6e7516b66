/*
 * Lets a device-owner agent that still needs re-enrollment update itself from a locally chosen
 * APK, and confirms that update once the package has been replaced. installLocalApk copies the
 * picked file into the cache while hashing it and enforcing a size cap. It checks the package
 * name, a higher version code and an identical signer set against the installed app, re-checks
 * admin state, then streams the file into a PackageInstaller session and commits it with a
 * broadcast to RecoveryAgentUpdateReceiver. The "mdm" preferences carry the status text and the
 * expected version code from the install call to finishAfterPackageReplaced.
 */
package com.example.mdmagent

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import java.io.File
import java.security.MessageDigest

/** Local update path for unenrolled device-owner devices; only accepts APKs signed with the installed signing key. */
object RecoveryAgentUpdater {
    const val INSTALL_ACTION = "com.example.mdmagent.RECOVERY_AGENT_INSTALL_RESULT"
    private const val PREFS = "mdm"
    private const val STATUS = "recovery_agent_update_status"
    /**
     * Version code stored just before commit; a missing value reads as -1 and means no update is
     * pending.
     */
    private const val EXPECTED = "recovery_agent_update_expected_code"
    /**
     * Cap of 167,772,160 bytes, enforced while copying rather than from any declared size.
     */
    private const val MAX_APK = 160L * 1024L * 1024L

    fun status(context: Context): String = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(STATUS, "") ?: ""

    fun saveStatus(context: Context, text: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(STATUS, text).apply()
    }

    /**
     * Does nothing without a pending expected code; if the running version is still lower, the
     * expected code stays stored and the status is left unchanged.
     */
    fun finishAfterPackageReplaced(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val expected = prefs.getLong(EXPECTED, -1L)
        if (expected < 0L) return
        val current = context.packageManager.getPackageInfo(context.packageName, 0)
        if (current.longVersionCode >= expected) {
            prefs.edit()
                .putString(STATUS, "✓ Agent-Update installiert · Version ${current.versionName}")
                .remove(EXPECTED)
                .apply()
        }
    }

    /** Returns a status string or throws with a precise rejection reason. */
    fun installLocalApk(context: Context, uri: Uri): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val km = KioskManager(context)
        // Checked before any I/O and again before the session is opened, because reading and
        // verifying a large file takes time during which admin mode or enrollment may change.
        if (!km.isDeviceOwner() || !km.isAdminMode() || !AgentClient(context).requiresReEnrollment()) {
            throw IllegalStateException("Nur für nicht gekoppelte Device-Owner-Geräte nach lokaler Admin-PIN-Freigabe")
        }

        var session: PackageInstaller.Session? = null
        var temp: File? = null
        try {
            saveStatus(context, "Agent-APK wird lokal geprüft …")
            val out = File.createTempFile("norvexa-recovery-", ".apk", context.cacheDir)
            temp = out
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            // Only a null stream from openInputStream reaches the elvis throw, since the use block
            // itself yields Unit.
            context.contentResolver.openInputStream(uri)?.use { input ->
                out.outputStream().use { output ->
                    val buffer = ByteArray(128 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        // Zero-byte reads are skipped so they neither count toward the cap nor
                        // touch the digest.
                        if (n == 0) continue
                        total += n
                        // Tested before writing, so a 200 MiB file aborts as soon as the running
                        // total passes 167,772,160, without writing that chunk.
                        if (total > MAX_APK) throw IllegalStateException("APK ist größer als 160 MiB")
                        digest.update(buffer, 0, n)
                        output.write(buffer, 0, n)
                    }
                }
            } ?: throw IllegalStateException("APK-Datei ist nicht lesbar")
            // Anything under 1024 bytes is rejected before the archive is parsed.
            if (total < 1024L) throw IllegalStateException("APK-Datei ist leer oder beschädigt")

            val pm = context.packageManager
            val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            val incoming = pm.getPackageArchiveInfo(out.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
                ?: throw IllegalStateException("Kein gültiges Android-APK-Archiv")
            if (incoming.packageName != context.packageName) throw IllegalStateException("APK gehört nicht zum NORVEXA-Agenten")
            val oldCode = installed.longVersionCode
            val newCode = incoming.longVersionCode
            // Equal codes are rejected too, e.g. installed 42 and incoming 42.
            if (newCode <= oldCode) throw IllegalStateException("Kein Update: APK-Version $newCode muss neuer als die installierte Version $oldCode sein")
            // Signers are compared as sets of hex strings, so order is ignored but any extra or
            // missing signer fails the check.
            val oldSigners = installed.signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.toSet()
                ?: throw IllegalStateException("Installierte App-Signatur nicht lesbar")
            val newSigners = incoming.signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.toSet()
                ?: throw IllegalStateException("APK-Signatur nicht lesbar")
            if (oldSigners.isEmpty() || newSigners.isEmpty() || oldSigners != newSigners) {
                throw IllegalStateException("Falsche APK-Signatur: bestehender Release-Signierschlüssel erforderlich")
            }
            if (!km.isDeviceOwner() || !km.isAdminMode() || !AgentClient(context).requiresReEnrollment()) {
                throw IllegalStateException("Adminfreigabe abgelaufen oder Gerät ist inzwischen gekoppelt")
            }

            val packageInstaller = pm.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(context.packageName)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
            }
            // Held in the outer var so that finally can abandon a session that was opened but
            // never committed.
            session = packageInstaller.openSession(packageInstaller.createSession(params))
            out.inputStream().use { input ->
                session.openWrite("base.apk", 0L, total).use { output ->
                    input.copyTo(output, 128 * 1024)
                    session.fsync(output)
                }
            }
            // Stored before commit so finishAfterPackageReplaced can match the new version after
            // replacement.
            prefs.edit().putLong(EXPECTED, newCode).apply()
            val intent = Intent(context, RecoveryAgentUpdateReceiver::class.java).setAction(INSTALL_ACTION)
            // FLAG_MUTABLE on API 31+ lets the installer add its result extras to the broadcast.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
            val pending = PendingIntent.getBroadcast(context, 98, intent, flags)
            saveStatus(context, "Android installiert Agent ${incoming.versionName} …")
            session.commit(pending.intentSender)
            session.close()
            // Cleared after commit so finally does not abandon the session that was handed to
            // Android.
            session = null
            // The message shows only the first 12 hex characters of the SHA-256 of the copied
            // bytes.
            return "Agent ${incoming.versionName} geprüft; Installation an Android übergeben. SHA-256: ${digest.digest().joinToString("") { "%02x".format(it) }.take(12)}…"
        } catch (e: Exception) {
            // Any failure, including one thrown by commit, drops the pending expected code and
            // records the rejection as the status.
            prefs.edit().remove(EXPECTED).apply()
            val msg = "Agent-Update abgelehnt: ${e.message ?: e.javaClass.simpleName}"
            saveStatus(context, msg)
            throw IllegalStateException(msg, e)
        } finally {
            // Runs on every path: it releases an uncommitted session and always deletes the
            // temporary copy.
            try { session?.abandon() } catch (_: Exception) {}
            try { session?.close() } catch (_: Exception) {}
            temp?.delete()
        }
    }
}
