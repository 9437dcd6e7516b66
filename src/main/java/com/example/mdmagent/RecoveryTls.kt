package com.example.mdmagent

import android.util.Base64
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONObject

internal class RecoveryTls(qr: JSONObject, fileChannel: Boolean = false) {
    val isHttpRecovery = !fileChannel &&
        qr.optInt("waltrone_recovery_version") == 2 &&
        qr.optString("recovery_transport") == "http-protected-v1"
    val server = qr.optString(
        if (isHttpRecovery) "server_http_url" else "server_https_url",
        ""
    ).trim().trimEnd('/')
    val token = qr.optString(
        if (fileChannel) "file_channel_key" else "recovery_token",
        ""
    ).trim()
    val pairingId = if (isHttpRecovery) qr.optInt("recovery_pairing_id", 0) else 0
    val expected = qr.optString("server_ca_sha256", "")
        .replace(":", "")
        .uppercase()
        .trim()
    val caUrl = qr.optString("server_ca_bootstrap_url", "").trim()
    val deviceName = qr.optString("device_code", "").trim()
    private val verifiedCa: X509Certificate?
    val caDerB64: String

    init {
        if (token.length < 32) error("Ungültiges QR-Geheimnis")
        val uri = runCatching { URI(server) }.getOrElse { error("Ungültige Serveradresse") }
        if (uri.host.isNullOrBlank() || uri.userInfo != null || uri.rawFragment != null ||
            uri.rawQuery != null || uri.path?.isNotEmpty() == true && uri.path != "/") {
            error("Unsichere Recovery-Adresse")
        }
        if (isHttpRecovery) {
            // Plain HTTP recovery is only accepted towards a private IPv4 LAN address.
            val privateLan = qr.optInt("waltrone_recovery_version") == 2 &&
                server.startsWith("http://", ignoreCase = true) && pairingId > 0 &&
                isPrivateLanHost(uri.host)
            if (!privateLan) error("HTTP-Neukopplung nur mit gültigem WALTRONE-LAN-QR möglich")
            verifiedCa = null
            caDerB64 = ""
        } else {
        val schema = if (fileChannel) "waltrone_file_channel_version" else
            "waltrone_recovery_version"
        if (qr.optInt(schema) != 1 || qr.optString("server_https_required") != "1" ||
            !server.startsWith("https://", ignoreCase = true) ||
            !caUrl.startsWith("http://", ignoreCase = true) ||
            expected.length != 64 || !Regex("^[0-9A-F]{64}$").matches(expected)
        ) error(if (fileChannel) "Ungültiger QR für den Dateikanal" else
            "Kein gültiger WALTRONE-Recovery-QR")
        val caUri = URI(caUrl)
        if (caUri.host.isNullOrBlank() || caUri.userInfo != null || caUri.rawFragment != null ||
            !(caUri.path ?: "").endsWith("/api/v1/enrollment/ca.cer")
        ) error("Unsichere Recovery-Zertifikatsadresse")
        val connection = (URL(caUrl).openConnection() as HttpURLConnection)
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10000
            connection.readTimeout = 15000
            if (connection.responseCode != 200) {
                error("Recovery-Zertifikat konnte nicht geladen werden")
            }
            val bytes = connection.inputStream.use { it.readBytes() }
            if (bytes.size > 24000) {
                error("CA zu groß")
            }
            val certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(bytes)) as X509Certificate
            certificate.checkValidity()
            if (certificate.basicConstraints < 0) error("Recovery-Zertifikat ist keine CA")
            // The CA fetched over plain HTTP is trusted only if its SHA-256 matches the QR pin.
            val actual = MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
                .joinToString("") { "%02X".format(it) }
            if (actual != expected) error("Recovery-Zertifikat stimmt nicht mit QR überein")
            verifiedCa = certificate
            caDerB64 = Base64.encodeToString(certificate.encoded, Base64.NO_WRAP)
        } finally {
            connection.disconnect()
        }
        }
    }

    private fun isPrivateLanHost(host: String): Boolean {
        val parts = host.split('.')
        if (parts.size != 4) return false
        val value = parts.map { part -> part.toIntOrNull() ?: return false }
        if (value.any { it !in 0..255 }) return false
        return value[0] == 10 ||
            (value[0] == 172 && value[1] in 16..31) ||
            (value[0] == 192 && value[1] == 168)
    }

    private fun hmacSignature(action: String, body: ByteArray): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(token.toByteArray(Charsets.US_ASCII), "HmacSHA256"))
        mac.update("waltrone-recovery-$action".toByteArray(Charsets.US_ASCII))
        return mac.doFinal(body).joinToString("") { "%02x".format(it) }
    }

    private fun decryptHttpCompletion(answer: JSONObject): JSONObject {
        if (answer.optString("transport") != "http-protected-v1") {
            error("Keine geschützte HTTP-Recovery-Antwort")
        }
        val nonce = Base64.decode(answer.getString("nonce"), Base64.DEFAULT)
        if (nonce.size != 12) error("Ungültige Antwort-Nonce")
        val encrypted = Base64.decode(answer.getString("encrypted_response"), Base64.DEFAULT)
        val keySeed = "waltrone-http-recovery-encryption-v1:$token"
        val key = MessageDigest.getInstance("SHA-256")
            .digest(keySeed.toByteArray(Charsets.US_ASCII))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, nonce)
        )
        cipher.updateAAD(
            "waltrone-http-recovery-result-v1:$pairingId".toByteArray(Charsets.US_ASCII)
        )
        val plaintext = cipher.doFinal(encrypted)
        return JSONObject(String(plaintext, Charsets.UTF_8))
    }

    fun post(path: String, body: JSONObject): JSONObject {
        if (path != "/api/v1/recovery/claim" && path != "/api/v1/recovery/complete" &&
            isHttpRecovery
        ) error("Unzulässige Recovery-HTTP-Anfrage")
        val connection = URL("$server$path").openConnection() as HttpURLConnection
        try {
            if (!isHttpRecovery) {
                val https = connection as HttpsURLConnection
                val trustStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                    load(null, null)
                    setCertificateEntry("recovery-ca", verifiedCa ?: error(""))
                }
                val trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm()
                )
                trustManagerFactory.init(trustStore)
                val sslContext = SSLContext.getInstance("TLS")
                sslContext.init(null, trustManagerFactory.trustManagers, null)
                https.sslSocketFactory = sslContext.socketFactory
            }
            connection.instanceFollowRedirects = false
            connection.requestMethod = "POST"
            connection.connectTimeout = 12000
            connection.readTimeout = 25000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            val requestBytes = body.toString().toByteArray(Charsets.UTF_8)
            if (isHttpRecovery) {
                val action = if (path.endsWith("/claim")) "claim" else "complete"
                connection.setRequestProperty(
                    "X-Recovery-Pairing-Id",
                    pairingId.toString()
                )
                connection.setRequestProperty(
                    "X-Recovery-Signature",
                    hmacSignature(action, requestBytes)
                )
            }
            connection.outputStream.use { it.write(requestBytes) }
            val status = connection.responseCode
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                val reason = runCatching { JSONObject(text).optString("detail", "") }.getOrDefault("")
                error("Serverantwort $status: ${reason.take(160)}")
            }
            val answer = JSONObject(text)
            return if (isHttpRecovery && path.endsWith("/complete")) {
                decryptHttpCompletion(answer)
            } else {
                answer
            }
        } finally {
            connection.disconnect()
        }
    }
}
