/*
 * Keeps one central notice in private preferences together with a revision counter, plus an
 * optional image file whose bytes must match a SHA-256 hash from the payload. apply and clear act
 * only on a revision greater than the stored one, so repeated or older deliveries change nothing,
 * and both store that revision even when the notice ends up removed. active reads the stored
 * notice back and drops it once its expiry time has passed. launchIfActive opens
 * CentralNoticeActivity only while active still returns a notice.
 */
package com.example.mdmagent

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

/**
 * Zentrale, temporäre Mitteilungen samt optionalem, per SHA-256 geprüftem Bild.
 */
object CentralNoticeStore {
    private const val PREFS = "waltrone_central_notice_v1"
    private const val IMAGE = "waltrone-central-notice-image.bin"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Returns null for a blank, unparsable or expired notice; an expires_at_ms of 0 or below means
     * the notice never expires, and with expires_at_ms 1000 the notice is already removed at time
     * 1000 because the test is >=.
     */
    fun active(context: Context): JSONObject? {
        val prefs = prefs(context)
        val raw = prefs.getString("notice", "") ?: ""
        if (raw.isBlank()) return null
        return try {
            val json = JSONObject(raw)
            val expires = json.optLong("expires_at_ms", 0L)
            if (expires > 0 && System.currentTimeMillis() >= expires) {
                // Only the notice and image are removed here, and the stored revision stays, so a
                // later apply with the same or an older revision is still rejected.
                removeActive(context)
                null
            } else json
        } catch (_: Exception) {
            null
        }
    }

    fun localImage(context: Context): File = File(
        context.applicationContext.filesDir,
        IMAGE
    )

    private fun removeActive(context: Context) {
        prefs(context).edit().remove("notice").commit()
        try { localImage(context).delete() } catch (_: Exception) {}
    }

    @Synchronized
    fun apply(
        context: Context,
        payload: JSONObject,
        imageBytes: ByteArray?
    ): Boolean {
        // The defaults -1 and 0 fail the require below, so a payload missing either key throws
        // IllegalArgumentException instead of returning false.
        val revision = payload.optLong("revision", -1L)
        val id = payload.optLong("notice_id", 0L)
        val prefs = prefs(context)
        require(id > 0 && revision > 0) { "Ungültige Mitteilungskennung" }
        // With stored revision 5, a payload with revision 5 returns false and one with revision 6
        // goes on.
        if (revision <= prefs.getLong("revision", 0L)) return false
        val expires = payload.optLong("expires_at_ms", 0L)
        if (expires > 0 && System.currentTimeMillis() >= expires) {
            // A notice that is already expired still advances the revision, so an older delivery
            // arriving later cannot bring a notice back.
            check(prefs.edit().putLong("revision", revision).remove("notice").commit()) {
                "Mitteilungsstatus nicht speicherbar"
            }
            try { localImage(context).delete() } catch (_: Exception) {}
            CentralNoticeActivity.closeIfVisible()
            return false
        }

        // The expected hash is lowercased because the computed hex string below is built with
        // lowercase "%02x".
        val expectedHash = payload.optString("image_sha256", "").lowercase()
        if (expectedHash.isNotEmpty()) {
            // An empty image, or one larger than 184320 bytes, is rejected before hashing.
            require(imageBytes != null && imageBytes.size in 1..184320) { "Mitteilungsbild fehlt oder ist zu groß" }
            val actualHash = MessageDigest.getInstance("SHA-256")
                .digest(imageBytes)
                .joinToString("") { "%02x".format(it) }
            require(actualHash == expectedHash) { "Prüfsumme des Mitteilungsbilds stimmt nicht" }
            val image = localImage(context)
            // Bytes go to a .part file first and are renamed over the image, so the image file is
            // only ever replaced by a completely written copy; a failed rename throws.
            val part = File(image.parentFile, "$IMAGE.part")
            part.writeBytes(imageBytes)
            if (image.exists()) image.delete()
            check(part.renameTo(image)) { "Mitteilungsbild konnte nicht gesichert werden" }
        } else {
            // Without a hash any earlier image is removed, so a stale image never shows with a new
            // notice.
            try { localImage(context).delete() } catch (_: Exception) {}
        }

        // Only the listed keys are copied into the stored notice; any other payload fields are
        // dropped.
        val copy = JSONObject().also { output ->
            for (key in listOf(
                "notice_id", "revision", "expires_at_ms", "title", "message",
                "subtitle", "background", "text_color", "icon", "image_sha256"
            )) {
                if (payload.has(key)) output.put(key, payload.get(key))
            }
        }
        // commit writes synchronously and returns false on failure, which check turns into
        // IllegalStateException.
        check(
            prefs.edit()
                .putLong("revision", revision)
                .putString("notice", copy.toString())
                .commit()
        ) { "Mitteilung nicht dauerhaft gespeichert" }
        return true
    }

    /** Nur spätere Entfernungen werden quittiert; gleiche oder ältere Zustellungen bleiben ohne Wirkung. */
    @Synchronized
    fun clear(context: Context, payload: JSONObject): Boolean {
        val prefs = prefs(context)
        val revision = payload.optLong("revision", -1L)
        val id = payload.optLong("notice_id", 0L)
        require(revision > 0 && id > 0) { "Ungültige Mitteilungskennung" }
        // Same ordering rule as apply; a clear on an empty store still advances the revision and
        // returns true.
        if (revision <= prefs.getLong("revision", 0L)) return false
        check(prefs.edit().putLong("revision", revision).remove("notice").commit()) { "Aufhebung nicht speicherbar" }
        try { localImage(context).delete() } catch (_: Exception) {}
        CentralNoticeActivity.closeIfVisible()
        return true
    }

    /**
     * NEW_TASK allows starting from a non-Activity context, and CLEAR_TOP with SINGLE_TOP reuses a
     * running CentralNoticeActivity instead of stacking a second one; a failed start returns
     * false.
     */
    fun launchIfActive(context: Context): Boolean {
        if (active(context) == null) return false
        return try {
            context.startActivity(
                Intent(context, CentralNoticeActivity::class.java)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
            )
            true
        } catch (_: Exception) {
            false
        }
    }
}
