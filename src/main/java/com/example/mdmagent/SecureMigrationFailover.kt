package com.example.mdmagent

import android.content.Context
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

internal object SecureMigrationFailover {
    private const val PREFS = ""
    private const val MIN_FAILURE_COUNT = 3
    private const val FAILURE_GRACE_MS = 3 * 60_000L
    private const val ROLLBACK_WINDOW_MS = 30 * 60_000L
    private const val BLOCK_FAILED_CANDIDATE_MS = 60 * 60_000L

    @Synchronized
    fun onFailure(context: Context, error: Exception?) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!WaltroneTls.isHttpsRequired(context) || !prefs.contains("device_key") ||
            prefs.getBoolean("deprovisioned", false)) return
        val message = error?.message.orEmpty()
        if (message.startsWith("HTTP 401") || message.startsWith("HTTP 403") || message.startsWith("HTTP 409")) return
        val now = System.currentTimeMillis()
        val firstAt = prefs.getLong("migration_failure_first_at", 0L)
        val continuous = firstAt in 1..now && now - firstAt < 20 * 60_000L
        val first = if (continuous) firstAt else now
        val nextCount = (if (continuous) prefs.getInt("migration_failure_count", 0) + 1 else 1).coerceAtMost(100)
        prefs.edit()
            .putLong("migration_failure_first_at", first)
            .putInt("migration_failure_count", nextCount)
            .commit()
        maybeRollback(context, nextCount, now)
    }

    @Synchronized
    fun onSuccess(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val active = prefs.getString("server", "").orEmpty().trimEnd()
        val pending = prefs.getString("migration_pending_target", "").orEmpty()
        val proofs = if (active == pending && pending.isNotBlank())
            prefs.getInt("migration_success_count", 0) + 1 else 0
        val edit = prefs.edit()
            .remove("migration_failure_first_at")
            .remove("migration_failure_count")
        if (pending.isNotBlank()) {
            if (proofs >= 2) {
                edit.remove("migration_pending_target")
                    .remove("migration_pending_at")
                    .remove("migration_success_count")
                LocalDiagnostics.record(context, "DISC-042",
                    "Neuer Server nach zwei authentifizierten Heartbeats bestaetigt")
            } else {
                edit.putInt("migration_success_count", proofs)
            }
        }
        edit.commit()
    }

    @Synchronized
    fun tryTakeover(context: Context, candidate: String, expectedId: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!WaltroneTls.isHttpsRequired(context) || prefs.getBoolean("deprovisioned", false)) return
        val now = System.currentTimeMillis()
        val firstAt = prefs.getLong("migration_failure_first_at", 0L)
        if (prefs.getInt("migration_failure_count", 0) < MIN_FAILURE_COUNT ||
            firstAt <= 0L || now - firstAt < FAILURE_GRACE_MS || now - firstAt > 20 * 60_000L) return
        val trustedId = prefs.getString("trusted_waltrone_instance_id", "")
        if (trustedId != expectedId) return
        val active = prefs.getString("server", "").orEmpty().trimEnd()
        if (active.isBlank() || active == candidate || !active.startsWith("https://")) return
        if (prefs.getString("migration_blocked_target", "") == candidate &&
            prefs.getLong("migration_blocked_until", 0L) > now) return
        if (prefs.getString("migration_pending_target", "").orEmpty().isNotBlank()) return
        val deviceKey = prefs.getString("device_key", "").orEmpty()
        if (deviceKey.length < 32) return
        val uid = AgentClient(context).deviceUidForScheduling()
        try {
            // DISC-034: A still-reachable presumed-old server always wins.
            if (SecureDiscoveryCandidateProbe.proveEndpoint(context, active, expectedId)) {
                LocalDiagnostics.record(context, "DISC-034",
                    "Alter WALTRONE-Server erreichbar; keine Uebernahme")
                return
            }
            val recoveryVerified =
                SecureDiscoveryCandidateProbe.proveEndpoint(context, candidate, expectedId)
            if (!recoveryVerified) return
            if (!deviceIsKnownToRecoveryServer(context, candidate, expectedId, uid, deviceKey)) {
                LocalDiagnostics.record(context, "DISC-041",
                    "Wiederherstellungsserver kennt Geraet nicht oder Recovery nicht freigegeben")
                return
            }
            val current = prefs.getString("server", "").orEmpty().trimEnd()
            if (current != active ||
                prefs.getString("trusted_waltrone_instance_id", "") != expectedId ||
                prefs.getInt("migration_failure_count", 0) < MIN_FAILURE_COUNT) return
            // DISC-040: The known old server is stored only after recovery proof.
            val committed = prefs.edit()
                .putString("migration_previous_server", active)
                .putString("migration_pending_target", candidate)
                .putLong("migration_pending_at", now)
                .putInt("migration_success_count", 0)
                .putString("server", candidate)
                .putString("https_server", candidate)
                .remove("migration_failure_count")
                .remove("migration_failure_first_at")
                .commit()
            if (committed) {
                LocalDiagnostics.record(context, "DISC-040",
                    "Geprueften Wiederherstellungsserver dauerhaft gespeichert; Verbindungstest laeuft")
                // Test the connection to the new server right away.
                SyncJobService.scheduleImmediate(context)
            }
        } catch (e: Exception) { /* ambiguous recovery tests keep the active endpoint */ }
    }

    /**
     * DISC-041: a passing endpoint proof alone does not show that the recovery
     * server knows this device. Ask the recovery endpoint whether this device
     * identity is registered there and allowed to recover. Only the identity
     * headers and an empty JSON body are sent.
     */
    internal fun deviceIsKnownToRecoveryServer(
        context: Context,
        target: String,
        expectedId: String,
        uid: String,
        key: String,
    ): Boolean {
        if (uid.length !in 5..256 || key.length < 32) return false
        val url = target + "/api/v1/secure-discovery/device-check"
        val connection = WaltroneTls.openConnection(context, url)
        try {
            val https = connection as? HttpsURLConnection ?: return false
            https.requestMethod = "POST"
            https.instanceFollowRedirects = false
            https.connectTimeout = 3_500
            https.readTimeout = 3_500
            https.useCaches = false
            https.doOutput = true
            https.setRequestProperty("X-Device-Key", key)
            https.setRequestProperty("X-Device-Uid", uid)
            https.setRequestProperty("Content-Type", "application/json")
            https.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }
            if (https.responseCode != HttpURLConnection.HTTP_OK) return false
            val bytes = ByteArrayOutputStream()
            https.inputStream.use { input ->
                val buffer = ByteArray(1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (bytes.size() + read > 2048) return false
                    bytes.write(buffer, 0, read)
                }
            }
            val json = JSONObject(bytes.toString(Charsets.UTF_8.name()))
            // Closed response: any extra field is rejected as untrusted input.
            return json.length() == 3 &&
                json.optString("status") == "" &&
                json.optString("waltrone_instance_id") == expectedId &&
                json.optString("device_uid") == uid
        } finally {
            connection.disconnect()
        }
    }

    private fun maybeRollback(context: Context, failures: Int, now: Long) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val pending = prefs.getString("migration_pending_target", "").orEmpty()
        val previous = prefs.getString("migration_previous_server", "").orEmpty()
        val pendingAt = prefs.getLong("migration_pending_at", 0L)
        if (pending.isBlank() || previous.isBlank() || pendingAt <= 0L ||
            now - pendingAt > ROLLBACK_WINDOW_MS || failures < 2) return
        val active = prefs.getString("server", "").orEmpty()
        if (active != pending) return
        // DISC-043: Restore only the HTTPS endpoint recorded before migration.
        val committed = prefs.edit()
            .putString("server", previous)
            .putString("https_server", previous)
            .putString("migration_blocked_target", pending)
            .putLong("migration_blocked_until", now + BLOCK_FAILED_CANDIDATE_MS)
            .remove("migration_pending_target")
            .remove("migration_pending_at")
            .remove("migration_success_count")
            .remove("migration_failure_count")
            .remove("migration_failure_first_at")
            .commit()
        if (committed) {
            LocalDiagnostics.record(context, "DISC-043",
                "Neue Serververbindung fehlgeschlagen; vorherige HTTPS-Adresse wiederhergestellt")
        }
    }
}
