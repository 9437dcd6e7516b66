package com.example.mdmagent

import android.content.Context
import java.security.MessageDigest
import org.json.JSONObject

internal object SecureMigrationObserver {
    private const val PREFS = ""
    private const val JOURNAL_KEY = "migration_verified_nonce_journal_v1"
    private val allowedPayload = setOf(
        "type", "instance_id", "target", "issued_at", "expires_at", "nonce"
    )
    private val allowedEnvelope = setOf("payload", "signature", "signer_cert")

    private fun keys(obj: JSONObject): Set<String> = obj.keys().asSequence().toSet()

    @Synchronized
    fun observe(context: Context, currentBase: String, response: String) {
        if (!WaltroneTls.isHttpsRequired(context) || !currentBase.startsWith("https://")) return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val trusted = prefs.getString("trusted_waltrone_instance_id", "").orEmpty()
        if (!trusted.matches(Regex("WALTRONE-[A-F0-9]{16}"))) return
        val root = try { JSONObject(response) } catch (e: Exception) { return }
        if (!root.has("migration_intent")) return
        try {
            if (root.optString("waltrone_instance_id", "") != trusted) {
                throw IllegalArgumentException("MISMATCH_HEARTBEAT_ID")
            }
            val envelope = root.getJSONObject("migration_intent")
            if (keys(envelope) != allowedEnvelope || envelope.toString().length > 12_000) {
                throw IllegalArgumentException("INVALID_ENVELOPE")
            }
            val payload = envelope.getJSONObject("payload")
            if (keys(payload) != allowedPayload) throw IllegalArgumentException("INVALID_PAYLOAD")
            val intent = SecureMigrationVerifier.Intent(
                type = payload.getString("type"),
                instanceId = payload.getString("instance_id"),
                target = payload.getString("target"),
                issuedAt = payload.getLong("issued_at"),
                expiresAt = payload.getLong("expires_at"),
                nonce = payload.getString("nonce"),
                signatureBase64 = envelope.getString("signature"),
                signerCertBase64 = envelope.getString("signer_cert"),
            )
            // Numbers may not be coerced from strings/booleans.
            if (payload.get("issued_at") !is Number || payload.get("expires_at") !is Number) {
                throw IllegalArgumentException("INVALID_TIME_TYPE")
            }
            val ca = WaltroneTls.verifiedManagedCaDer(context)
                ?: throw IllegalArgumentException("CA_NOT_PINNED")
            // The complete old URL, not just its host, must still be the current server.
            val active = prefs.getString("server", "").orEmpty().trimEnd()
            if (currentBase != active) throw IllegalArgumentException("OLD_ENDPOINT_CHANGED")
            val verified = SecureMigrationVerifier.verify(intent, trusted, ca, active)
            val now = System.currentTimeMillis() / 1000L
            val decision = SecureMigrationReplayGuard.checkAndStage(
                prefs.getString(JOURNAL_KEY, "").orEmpty(), verified, now
            )
            if (!decision.accepted) return
            if (prefs.edit()
                    .putString(JOURNAL_KEY, decision.updatedJournal)
                    .putString("migration_candidate_https_quarantine", verified.target)
                    .putLong("migration_candidate_expires_at", verified.expiresAt)
                    .putString("migration_candidate_nonce", verified.nonce)
                    .commit()
            ) {
                LocalDiagnostics.record(context, "DISC-010",
                    "Signierte Servermigration gepr\u00fcft und vorgemerkt; keine IP-Umschaltung")
                // Schedule a probe of the verified candidate.
                SecureDiscoveryCandidateProbe.schedule(
                    context, verified.target, active, verified.nonce, verified.expiresAt
                )
            }
        } catch (e: Exception) {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(root.opt("migration_intent").toString().toByteArray(Charsets.UTF_8))
                .take(8).joinToString("") { "".format(it) }
            if (prefs.getString("migration_rejected_digest", "") != digest) {
                prefs.edit().putString("migration_rejected_digest", digest).apply()
                LocalDiagnostics.record(context, "DISC-011",
                    "Migrationsnachricht abgelehnt; keine Serverumschaltung")
            }
        }
    }
}
