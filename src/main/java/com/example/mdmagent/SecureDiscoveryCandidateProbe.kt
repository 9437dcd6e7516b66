/*
 * Checks, on a single background thread, that a proposed HTTPS migration target answers a signed
 * probe before anything records it as proven. schedule gates the work with an atomic busy flag and
 * with stored preference values that must still match the offered target, nonce and instance, then
 * calls proveEndpoint. proveEndpoint sends a fresh random nonce, reads a size-capped JSON
 * envelope, checks its exact field sets and that its signer certificate matches the TLS peer
 * certificate, and hands the rest to SecureMigrationVerifier. Only on success, with an unchanged
 * stored nonce, is the proved nonce committed and LAN discovery scheduled.
 */
package com.example.mdmagent

import android.content.Context
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object SecureDiscoveryCandidateProbe {
    private const val PREFS = "mdm"
    private const val MAX_RESPONSE_BYTES = 12000
    /**
     * Set by schedule and cleared in the worker's finally block, so at most one probe runs at a
     * time; calls arriving meanwhile are dropped, not queued.
     */
    private val busy = AtomicBoolean(false)
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "waltrone-discovery-probe").apply { isDaemon = true }
    }
    private val envelopeFields = setOf("payload", "signature", "signer_cert")
    /**
     * Both sets are compared by equality, so an envelope or payload with any missing or extra key
     * is rejected.
     */
    private val payloadFields = setOf("type", "instance_id", "target", "nonce", "issued_at", "expires_at")

    private fun keys(value: JSONObject): Set<String> = value.keys().asSequence().toSet()

    fun schedule(context: Context, expectedTarget: String, expectedInstance: String, offerNonce: String, expiresAt: Long) {
        if (!busy.compareAndSet(false, true)) return
        val appContext = context.applicationContext
        worker.execute {
            try {
                val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // Seconds since the epoch, the same unit expiresAt is compared in here.
                val now = System.currentTimeMillis() / 1000L
                if (!WaltroneTls.isHttpsRequired(appContext) ||
                    expiresAt <= now ||
                    prefs.getString("migration_candidate_https_quarantine", "") != expectedTarget ||
                    prefs.getString("migration_candidate_nonce", "") != offerNonce ||
                    prefs.getString("trusted_waltrone_instance_id", "") != expectedInstance
                ) {
                    return@execute
                }
                // After the network call the stored nonce and the expiry are checked again,
                // because a newer offer may have replaced the nonce while the probe ran.
                val success = proveEndpoint(appContext, expectedTarget, expectedInstance)
                if (success &&
                    prefs.getString("migration_candidate_nonce", "") == offerNonce &&
                    expiresAt > System.currentTimeMillis() / 1000L
                ) {
                    // commit() writes synchronously on this worker thread, so the proved nonce is
                    // stored before LAN discovery is scheduled.
                    prefs.edit()
                        .putString("migration_candidate_proved_nonce", offerNonce)
                        .commit()
                    LocalDiagnostics.record(appContext, "DISC-020", "Neuen HTTPS-Endpunkt ohne Gerätezugangsdaten erfolgreich geprüft; keine IP-Umschaltung")
                    SecureLanDiscovery.schedule(appContext)
                } else if (!success) {
                    LocalDiagnostics.record(appContext, "DISC-021", "HTTPS-Endpunktprüfung fehlgeschlagen; bestehende Serveradresse bleibt erhalten")
                }
            } catch (_: Exception) {
                LocalDiagnostics.record(appContext, "DISC-021", "HTTPS-Endpunktprüfung fehlgeschlagen; bestehende Serveradresse bleibt erhalten")
            } finally {
                busy.set(false)
            }
        }
    }

    internal fun proveEndpoint(context: Context, candidate: String, identity: String): Boolean {
        val caDer = WaltroneTls.verifiedManagedCaDer(context) ?: return false
        val target = SecureMigrationVerifier.normalizedHttpsEndpoint(candidate)
        val nonceBytes = ByteArray(16)
        SecureRandom().nextBytes(nonceBytes)
        // The 16 random bytes become 32 lowercase hex characters; for example, byte -1 masks to
        // 255 and formats as "ff".
        val nonce = nonceBytes.joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
        val endpoint = URL("$target/api/v1/secure-discovery/probe?nonce=$nonce")
        val connection = WaltroneTls.openConnection(context, endpoint.toString()) as? HttpsURLConnection ?: return false
        return try {
            connection.requestMethod = "GET"
            // Redirects are not followed, so any 3xx response fails the HTTP_OK check below.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 3500
            connection.readTimeout = 3500
            connection.useCaches = false
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return false
            val peerCertificate = connection.serverCertificates.firstOrNull() ?: return false
            val peerDer = peerCertificate.encoded ?: return false
            val responseText = ByteArrayOutputStream().also { output ->
                connection.inputStream.use { input ->
                    val buffer = ByteArray(1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Oversized responses are rejected outright
                        if (output.size() + read > MAX_RESPONSE_BYTES) return false
                        output.write(buffer, 0, read)
                    }
                }
            }.toString("UTF-8")
            val root = JSONObject(responseText)
            if (keys(root) != envelopeFields) return false
            val payload = root.getJSONObject("payload")
            if (keys(payload) != payloadFields) return false
            if (payload.get("issued_at") !is Number || payload.get("expires_at") !is Number) return false
            val peerCertificateField = root.getString("signer_cert")
            // The certificate named in the envelope must match, byte for byte, the one the TLS
            // connection presented.
            if (!MessageDigest.isEqual(peerDer, Base64.decode(peerCertificateField, Base64.DEFAULT))) return false
            val intent = SecureMigrationVerifier.Intent(
                type = payload.getString("type"),
                instanceId = payload.getString("instance_id"),
                target = payload.getString("target"),
                issuedAt = payload.getLong("issued_at"),
                expiresAt = payload.getLong("expires_at"),
                nonce = payload.getString("nonce"),
                signatureBase64 = root.getString("signature"),
                signerCertBase64 = root.getString("signer_cert")
            )
            // Succeeds only if verification returns the same normalized target this probe
            // connected to; any exception thrown here reaches the catch in schedule.
            SecureMigrationVerifier.verify(intent, identity, caDer, target, expectedProbeNonce = nonce).target == target
        } finally {
            // Runs on every return path, including the early false returns above.
            connection.disconnect()
        }
    }
}
