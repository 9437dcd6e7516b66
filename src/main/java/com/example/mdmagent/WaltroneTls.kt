package com.example.mdmagent

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

object WaltroneTls {
    private const val PREFS = ""
    private const val KEY_HTTPS_SERVER = "https_server"
    private const val KEY_CA_DER_B64 = ""
    private const val KEY_CA_SHA256 = "https_ca_sha256"
    private const val KEY_CA_SOURCE = "https_ca_source"
    private const val KEY_PENDING_URL = "bootstrap_ca_url"
    private const val KEY_PENDING_SHA = "bootstrap_expected_sha256"
    private const val KEY_HTTPS_REQUIRED = "https_required"

    /** Speichert HTTPS-Serveradresse, CA-Download-URL und Prüfsumme aus dem QR. */
    fun captureBootstrap(context: Context, httpsServer: String?, caBootstrapUrl: String?, expectedSha256: String?, httpsRequired: Boolean = false) {
        val safeHttpsServer = httpsServer.orEmpty().trim().trimEnd(*charArrayOf())
        val safeCaUrl = caBootstrapUrl.orEmpty().trim()
        val safeSha = expectedSha256.orEmpty().replace(":", "").trim().uppercase()
        val valid = try {
            val source = URI(safeCaUrl)
            val target = URI(safeHttpsServer)
            target.scheme.equals("https", true) && !target.host.isNullOrBlank() &&
                source.scheme.equals("http", true) && !source.host.isNullOrBlank() &&
                source.userInfo == null && source.rawFragment == null && source.rawQuery == null &&
                source.path == "/api/v1/enrollment/ca.cer" && safeSha.matches(Regex(""))
        } catch (_: Exception) { false }

        val editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_HTTPS_REQUIRED, httpsRequired)
        if (valid) {
            editor.putString(KEY_PENDING_URL, safeCaUrl)
                .putString(KEY_PENDING_SHA, safeSha)
                .putString(KEY_CA_SOURCE, "enrollment-qr")
                .putString(KEY_HTTPS_SERVER, safeHttpsServer)
                .remove(KEY_CA_DER_B64)
                .remove(KEY_CA_SHA256)
        } else if (httpsRequired) {
            editor.remove(KEY_PENDING_URL).remove(KEY_PENDING_SHA).remove(KEY_CA_SOURCE).remove(KEY_CA_DER_B64).remove(KEY_CA_SHA256).remove(KEY_HTTPS_SERVER)
        }
        editor.commit()
        LocalDiagnostics.record(context, if (valid) "TLS-010" else "TLS-011",
            if (valid) "HTTPS-CA-Prüfdaten aus QR gespeichert" else "HTTPS-CA-Prüfdaten fehlen oder sind ungültig")
    }

    /** Lädt die CA von der QR-Adresse und übernimmt sie nur bei passendem Fingerabdruck. */
    fun completePendingBootstrap(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (verifiedManagedCa(context) != null) return
        val caUrl = prefs.getString(KEY_PENDING_URL, "").orEmpty()
        val expected = prefs.getString(KEY_PENDING_SHA, "").orEmpty()
        if (caUrl.isBlank() || !expected.matches(Regex(""))) {
            LocalDiagnostics.record(context, "TLS-012", "CA-Bootstrap-Daten nicht vorhanden")
            return
        }
        var connection: HttpURLConnection? = null
        try {
            val con = URL(caUrl).openConnection() as HttpURLConnection
            connection = con
            con.instanceFollowRedirects = false
            con.connectTimeout = 12_000
            con.readTimeout = 20_000
            if (con.responseCode != 200) {
                LocalDiagnostics.record(context, "TLS-013", "CA-Download: Serverantwort ungleich 200")
                return
            }
            val der = con.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(2048)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (out.size() + read > 24_000) throw IllegalArgumentException("CA zu groß")
                    out.write(buffer, 0, read)
                }
                out.toByteArray()
            }
            val cert = CertificateFactory.getInstance("")
                .generateCertificate(der.inputStream()) as X509Certificate
            cert.checkValidity()
            if (cert.basicConstraints < 0) throw IllegalArgumentException("Keine CA")
            val fingerprint = MessageDigest.getInstance("SHA-256").digest(cert.encoded)
                .joinToString("") { "".format(it) }
            if (fingerprint != expected) {
                LocalDiagnostics.record(context, "TLS-014", "CA-Fingerabdruck stimmt nicht mit QR überein")
                return
            }
            prefs.edit()
                .putString(KEY_CA_DER_B64, Base64.encodeToString(cert.encoded, Base64.NO_WRAP))
                .putString(KEY_CA_SHA256, fingerprint)
                .putString(KEY_CA_SOURCE, "enrollment-qr")
                .commit()
            LocalDiagnostics.record(context, "TLS-015", "WALTRONE-CA erfolgreich verifiziert")
        } catch (e: Exception) {
            LocalDiagnostics.record(context, "TLS-016", "CA-Bootstrap fehlgeschlagen (${e.javaClass.simpleName})")
        } finally {
            connection?.disconnect()
        }
    }

    /** Im signierten App-Paket hinterlegtes HTTPS-Ziel samt geprüfter CA. */
    private data class SignedCaCandidate(val target: String, val cert: X509Certificate, val sha256: String)

    fun signedUpdateTrustStatus(context: Context): String = try {
        val candidate = signedApkCandidate(context)
            ?: return "Keine CA im Agent-Update hinterlegt"
        val plainUrl = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("server", "").orEmpty()
        val plainHost = try { URI(plainUrl).host } catch (_: Exception) { null }
        val httpsHost = URI(candidate.target).host
        if (plainUrl.startsWith("http://", true) && !plainHost.equals(httpsHost, true)) {
            "Gesperrt: bisheriger Server und signiertes HTTPS-Ziel unterscheiden sich"
        } else {
            "Im signierten App-Paket · CA-SHA256 ${candidate.sha256.take(16)}"
        }
    } catch (e: Exception) {
        "Ungültige Update-CA: ${e.javaClass.simpleName}"
    }

    fun prepareSignedUpdateBootstrap(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val plainUrl = prefs.getString("server", "").orEmpty()
        if (!plainUrl.startsWith("http://", true) || isHttpsRequired(context) || verifiedManagedCa(context) != null || hasPendingQrCaPin(context)) return
        val candidate = try { signedApkCandidate(context) ?: return }
        catch (e: Exception) {
            // Eine fehlerhafte signierte Update-CA wird nur einmal gemeldet;
            // die bestehende HTTP-Verbindung bleibt unverändert.
            if (prefs.getString("signed_ca_last_issue", "") != "invalid") {
                prefs.edit().putString("signed_ca_last_issue", "invalid").apply()
                LocalDiagnostics.record(context, "TLS-023", "Signierte Update-CA ungueltig: ${e.javaClass.simpleName}")
            }
            return
        }
        val plainHost = try { URI(plainUrl).host } catch (_: Exception) { null }
        val candidateHost = URI(candidate.target).host
        if (plainHost.isNullOrBlank() || !plainHost.equals(candidateHost, true)) {
            if (prefs.getString("signed_ca_last_issue", "") != "host_mismatch") {
                prefs.edit().putString("signed_ca_last_issue", "host_mismatch").apply()
                LocalDiagnostics.record(context, "TLS-024", "Signierte CA gesperrt: bisheriger HTTP-Server ist anderer Host")
            }
            return
        }
        val saved = prefs.edit()
            .putString(KEY_HTTPS_SERVER, candidate.target)
            .putString(KEY_CA_DER_B64, Base64.encodeToString(candidate.cert.encoded, Base64.NO_WRAP))
            .putString(KEY_CA_SHA256, candidate.sha256)
            .putString(KEY_CA_SOURCE, "signed-apk")
            .remove("signed_ca_last_issue")
            .commit()
        if (saved) {
            LocalDiagnostics.record(context, "TLS-021", "CA aus signiertem Agent-Update lokal bereit (HTTPS-Server noch nicht verifiziert)")
        }
    }

    private fun signedApkCandidate(context: Context): SignedCaCandidate? {
        val raw = try {
            context.assets.open("waltrone_https_bootstrap.json").bufferedReader().use { it.readText() }
        } catch (_: FileNotFoundException) { return null }
        val json = JSONObject(raw)
        if (json.getInt("schema") != 1) error("Signierte HTTPS-Konfiguration: unbekanntes Schema")
        val canonicalTarget = json.getString("https_server").trim().trimEnd(*charArrayOf())
        val uri = URI(canonicalTarget)
        if (!uri.scheme.equals("https", true) || uri.host.isNullOrBlank() ||
            uri.userInfo != null || uri.rawQuery != null || uri.rawFragment != null ||
            !uri.rawPath.isNullOrBlank() && uri.rawPath != "/" ||
            uri.port != -1 && uri.port !in 1..65535
        ) error("Ungültige signierte HTTPS-Adresse")
        val pinned = json.getString("ca_sha256").uppercase()
        if (!pinned.matches(Regex(""))) error("Ungültiger signierter CA-Fingerabdruck")
        val der = Base64.decode(json.getString("${KEY_CA_DER_B64}"), Base64.DEFAULT)
        if (der.isEmpty() || der.size > 24_000) error("Ungültige CA-Größe")
        val cert = CertificateFactory.getInstance("")
            .generateCertificate(der.inputStream()) as X509Certificate
        cert.checkValidity()
        if (cert.basicConstraints < 0) error("Signiertes Zertifikat ist keine CA")
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(cert.encoded)
            .joinToString("") { "".format(it) }
        if (fingerprint != pinned) error("Signierter CA-Fingerabdruck stimmt nicht")
        return SignedCaCandidate(canonicalTarget, cert, fingerprint)
    }

    fun trustedCaSource(context: Context): String = if (verifiedManagedCa(context) == null)
        "Kein verifizierter CA-Fingerabdruck" else when (context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CA_SOURCE, "")) {
        "recovery-qr" -> "Sicherer Recovery-QR"
        "enrollment-qr" -> "Enrollment-QR"
        "signed-apk" -> "Signiertes Agent-Update (Verbindung wird erst bei Migration geprüft)"
        else -> "Bestehender vertrauenswürdiger Kopplungszustand"
    }

    /** Liefert das HTTPS-Ziel nur bei verifizierter CA und gültiger Adresse. */
    internal fun trustedMigrationTarget(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val target = prefs.getString(KEY_HTTPS_SERVER, "").orEmpty().trimEnd(*charArrayOf())
        if (verifiedManagedCa(context) == null) return null
        return try {
            val uri = URI(target)
            if (!uri.scheme.equals("https", true) || uri.host.isNullOrBlank() ||
                uri.userInfo != null || uri.rawQuery != null || uri.rawFragment != null ||
                !uri.rawPath.isNullOrBlank() && uri.rawPath != "/" ||
                uri.port != -1 && uri.port !in 1..65535) null
            else target
        } catch (_: Exception) { null }
    }

    internal fun hasPendingQrCaPin(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY_PENDING_SHA, "").orEmpty().matches(Regex("")) &&
            prefs.getString(KEY_PENDING_URL, "").orEmpty().isNotBlank()
    }

    fun migrationTrustStatus(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val current = prefs.getString("server", "").orEmpty()
        if (current.startsWith("https://", true)) return "HTTPS bereits aktiv"
        if (!current.startsWith("http://", true)) return "Keine aktive Serverbindung"
        return when {
            trustedMigrationTarget(context) != null ->
                "${trustedCaSource(context)} · HTTPS-Ziel bereit"
            verifiedManagedCa(context) != null ->
                "CA verifiziert · HTTPS-Ziel fehlt oder ist ungueltig"
            hasPendingQrCaPin(context) -> "QR-Pin vorhanden · CA-Verifikation noch ausstehend"
            else -> "Keine QR- oder signierte Update-CA · automatischer Wechsel gesperrt"
        }
    }

    /**
     * Nur das verifizierte HTTPS-Ziel darf eine bestehende HTTP-Verbindung
     * ersetzen; danach ist HTTPS als Pflichtkanal markiert.
     */
    internal fun commitTrustedHttpMigration(context: Context, target: String): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.getString("server", "").orEmpty().startsWith("http://", true) ||
            isHttpsRequired(context) || trustedMigrationTarget(context) != target) return false
        return prefs.edit().putString("server", target).putBoolean(KEY_HTTPS_REQUIRED, true).commit()
    }

    private fun verifiedManagedCa(context: Context): X509Certificate? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val b64 = prefs.getString(KEY_CA_DER_B64, "").orEmpty()
        val pinned = prefs.getString(KEY_CA_SHA256, "").orEmpty().uppercase()
        if (b64.isBlank() || pinned.length != 64) return null
        return try {
            val der = Base64.decode(b64, Base64.DEFAULT)
            val cert = CertificateFactory.getInstance("").generateCertificate(der.inputStream()) as X509Certificate
            cert.checkValidity()
            if (cert.basicConstraints < 0) return null
            val actual = MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString("") { "".format(it) }
            if (actual != pinned) null else cert
        } catch (_: Exception) { null }
    }

    internal fun verifiedManagedCaDer(context: Context): ByteArray? = verifiedManagedCa(context)?.encoded

    internal fun managedCaDatesForInfo(context: Context): CertificateInfo.Dates? = try {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val pinned = prefs.getString(KEY_CA_SHA256, "").orEmpty().uppercase()
        val der = Base64.decode(prefs.getString(KEY_CA_DER_B64, "").orEmpty(), Base64.DEFAULT)
        require(pinned.matches(Regex("")) && der.size in 1..24_000)
        val certificate = CertificateFactory.getInstance("").generateCertificate(der.inputStream()) as X509Certificate
        val sha256 = MessageDigest.getInstance("SHA-256").digest(certificate.encoded).joinToString("") { "".format(it) }
        require(sha256 == pinned && certificate.basicConstraints >= 0)
        CertificateInfo.dates(certificate)
    } catch (_: Exception) { null }

    /** Bindung aus aktivem HTTPS-Server und CA-Fingerabdruck, sofern HTTPS Pflicht ist. */
    private fun infoBinding(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val active = prefs.getString("server", "").orEmpty().trim().trimEnd(*charArrayOf())
        val target = prefs.getString(KEY_HTTPS_SERVER, "").orEmpty().trim().trimEnd(*charArrayOf())
        val pinned = prefs.getString(KEY_CA_SHA256, "").orEmpty().uppercase()
        return if (isHttpsRequired(context) && active.startsWith("https://", true) &&
            active == target && pinned.matches(Regex(""))) "$active|$pinned" else null
    }

    /** Merkt sich die Laufzeit des Server-Zertifikats nur beim gebundenen HTTPS-Heartbeat. */
    internal fun rememberDeviceServerCertificate(
        context: Context,
        connection: HttpURLConnection,
        requestedUrl: String
    ) {
        try {
            val binding = infoBinding(context)
            if (connection is HttpsURLConnection && binding != null) {
                val server = binding.substringBeforeLast('|')
                val expectedUrl = "$server/api/v1/heartbeat"
                if (requestedUrl == expectedUrl && connection.url.toExternalForm() == expectedUrl &&
                    verifiedManagedCa(context) != null
                ) {
                    val leaf = connection.serverCertificates.firstOrNull() as? X509Certificate
                    val dates = leaf?.let(CertificateInfo::dates)
                    val nowMs = System.currentTimeMillis()
                    if (dates != null && CertificateInfo.state(dates, nowMs) in
                        setOf(CertificateInfo.State.VALID, CertificateInfo.State.SOON)
                    ) {
                        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        val storedLastSeen = prefs.getLong("info_leaf_seen", 0L)
                        val unchanged = prefs.getString("info_leaf_binding", "") == binding &&
                            prefs.getLong("info_leaf_from", 0L) == dates.from &&
                            prefs.getLong("info_leaf_until", 0L) == dates.until &&
                            nowMs >= storedLastSeen && nowMs - storedLastSeen < 15 * 60_000L
                        if (!unchanged) prefs.edit()
                            .putString("info_leaf_binding", binding)
                            .putLong("info_leaf_from", dates.from)
                            .putLong("info_leaf_until", dates.until)
                            .putLong("info_leaf_seen", nowMs)
                            .apply()
                    }
                }
            }
        } catch (_: Exception) {
        }
    }

    internal fun deviceServerCertificateForInfo(context: Context): CertificateInfo.Seen? {
        val binding = infoBinding(context) ?: return null
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getString("info_leaf_binding", "") != binding) return null
        val from = prefs.getLong("info_leaf_from", 0L)
        val until = prefs.getLong("info_leaf_until", 0L)
        val lastSeenAtMs = prefs.getLong("info_leaf_seen", 0L)
        return if (from < until && lastSeenAtMs > 0L)
            CertificateInfo.Seen(CertificateInfo.Dates(from, until), lastSeenAtMs) else null
    }

    fun managedCaStatus(context: Context): String {
        val cert = verifiedManagedCa(context) ?: return "Kein geprüfter WALTRONE-Vertrauensanker vorhanden"
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, MdmDeviceAdminReceiver::class.java)
        if (!dpm.isDeviceOwnerApp(context.packageName)) return "Device Owner erforderlich"
        return try {
            if (dpm.hasCaCertInstalled(admin, cert.encoded)) "Installiert und verwaltet" else "Bereit zum Installieren"
        } catch (_: Exception) { "Status konnte nicht ermittelt werden" }
    }

    /** Installiert nur den geprüften Vertrauensanker als verwaltetes Zertifikat. */
    fun installEnrollmentCa(context: Context): String {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (!dpm.isDeviceOwnerApp(context.packageName)) throw SecurityException("Device Owner erforderlich")
        val cert = verifiedManagedCa(context) ?: throw IllegalStateException("Kein SHA-256-geprüftes CA-Zertifikat aus QR oder signiertem Update vorhanden.")
        val admin = ComponentName(context, MdmDeviceAdminReceiver::class.java)
        if (dpm.hasCaCertInstalled(admin, cert.encoded)) return "WALTRONE-CA bereits installiert"
        if (!dpm.installCaCert(admin, cert.encoded)) throw IllegalStateException("Android hat CA-Installation abgelehnt")
        if (!dpm.hasCaCertInstalled(admin, cert.encoded)) throw IllegalStateException("CA-Installation nicht bestätigt")
        return "WALTRONE-CA erfolgreich als verwaltetes Zertifikat installiert"
    }

    /**
     * Übernimmt die Recovery-Bindung: HTTP-Recovery entfernt den CA-Anker,
     * sonst wird die CA geprüft und HTTPS als Pflichtkanal gesetzt.
     */
    internal fun commitRecoveryBinding(context: Context, recovery: RecoveryTls, deviceKey: String) {
        check(deviceKey.length >= 32) { "Ungültiger Recovery-Geräteschlüssel" }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
            if (recovery.isHttpRecovery) {
                remove(KEY_HTTPS_SERVER).remove(KEY_CA_DER_B64).remove(KEY_CA_SHA256)
                    .remove(KEY_CA_SOURCE).putBoolean(KEY_HTTPS_REQUIRED, false)
            } else {
                val der = Base64.decode(recovery.caDerB64, Base64.DEFAULT)
                val cert = CertificateFactory.getInstance("")
                    .generateCertificate(der.inputStream()) as X509Certificate
                cert.checkValidity()
                check(cert.basicConstraints >= 0) { "Recovery-CA ungültig" }
                val sha = MessageDigest.getInstance("SHA-256").digest(cert.encoded)
                    .joinToString("") { "".format(it) }
                check(sha == recovery.expected) { "Recovery-Zertifikatsprüfung fehlgeschlagen" }
                putString(KEY_HTTPS_SERVER, recovery.server)
                    .putString(KEY_CA_DER_B64, recovery.caDerB64)
                    .putString(KEY_CA_SHA256, sha)
                    .putString(KEY_CA_SOURCE, "recovery-qr")
                    .putBoolean(KEY_HTTPS_REQUIRED, true)
            }
            clearFileChannel(context)
            putString("server", recovery.server).putString("enrollment_token", "")
                .putString("device_key", deviceKey).putString("registration_mode", "device_owner")
                .remove("deprovisioned").remove("deprovisioned_local_at")
                .remove("server_inactive_reason").remove("server_inactive_at")
                .remove("provisioning_token").remove("provisioning_server")
        }.apply()
    }

    internal fun commitFileChannel(context: Context, tls: RecoveryTls) {
        val der = Base64.decode(tls.caDerB64, Base64.DEFAULT)
        val cert = CertificateFactory.getInstance("")
            .generateCertificate(der.inputStream()) as X509Certificate
        cert.checkValidity(); check(cert.basicConstraints >= 0) { "Dateikanal-CA ungültig" }
        val sha = MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString("") { "".format(it) }
        check(sha == tls.expected && tls.server.startsWith("https://", true)) { "Ungültiges Dateikanal-Zertifikat" }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("file_https_server", tls.server)
            .putString("", tls.caDerB64)
            .putString("file_ca_sha256", sha)
            .putString("file_channel_secret", tls.token)
            .apply()
    }

    private fun verifiedFileCa(context: Context): X509Certificate? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val b64 = prefs.getString("", "").orEmpty()
        val pinned = prefs.getString("file_ca_sha256", "").orEmpty()
        if (b64.isBlank() || !pinned.matches(Regex(""))) return null
        return try {
            val cert = CertificateFactory.getInstance("")
                .generateCertificate(Base64.decode(b64, Base64.DEFAULT).inputStream()) as X509Certificate
            cert.checkValidity(); if (cert.basicConstraints < 0) return null
            val sha = MessageDigest.getInstance("SHA-256").digest(cert.encoded)
                .joinToString("") { "".format(it) }
            if (sha == pinned) cert else null
        } catch (_: Exception) { null }
    }

    fun fileChannel(context: Context): Pair<String, String>? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val server = prefs.getString("file_https_server", "").orEmpty().trimEnd(*charArrayOf())
        val token = prefs.getString("file_channel_secret", "").orEmpty()
        return if (server.startsWith("https://", true) && token.length >= 32 && verifiedFileCa(context) != null)
            server to token else null
    }

    fun openFileConnection(context: Context, url: String): HttpURLConnection {
        val (server, _) = fileChannel(context) ?: throw IllegalStateException("Sicherer Dateikanal noch nicht eingerichtet")
        val requested = URI(url); val trusted = URI(server)
        check(
            requested.scheme == "https" && requested.host == trusted.host &&
                requested.port == trusted.port && requested.userInfo == null && requested.fragment == null
        ) { "Dateianforderung gehört nicht zum geprüften Server" }
        val connection = URL(url).openConnection() as HttpsURLConnection
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null); setCertificateEntry("waltrone-file-ca", verifiedFileCa(context)!!)
        }
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(store) }
        val ssl = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
        connection.sslSocketFactory = ssl.socketFactory
        connection.instanceFollowRedirects = false
        return connection
    }

    fun clearFileChannel(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove("file_https_server").remove("")
            .remove("file_ca_sha256").remove("file_channel_secret").apply()
    }

    fun isHttpsRequired(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_HTTPS_REQUIRED, false)


    fun preferredServer(context: Context, httpFallback: String): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val sealedServer = prefs.getString(KEY_HTTPS_SERVER, "").orEmpty().trim().trimEnd(*charArrayOf())
        val sealedCa = prefs.getString(KEY_CA_DER_B64, "").orEmpty().trim()
        if (isHttpsRequired(context) && (sealedServer.isBlank() || verifiedManagedCa(context) == null)) {
            throw IllegalStateException("Sichere HTTPS-Verbindung erforderlich, aber das geprüfte WALTRONE-CA-Zertifikat fehlt. Bitte WLAN/Serveradresse prüfen; kein HTTP-Rückfall.")
        }
        return if (sealedServer.startsWith("https://", true) && verifiedManagedCa(context) != null) sealedServer else httpFallback.trimEnd(*charArrayOf())
    }

    fun openConnection(context: Context, rawUrl: String): HttpURLConnection {
        val connection = URL(rawUrl).openConnection() as HttpURLConnection
        if (connection is HttpsURLConnection) configurePinnedCa(context, connection)
        return connection
    }

    private fun configurePinnedCa(context: Context, con: HttpsURLConnection) {
        val cert = verifiedManagedCa(context) ?: return
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            load(null, null)
            setCertificateEntry("waltrone-mdm-ca", cert)
        }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
        val ssl = SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
        con.sslSocketFactory = ssl.socketFactory
    }
}
