/*
 * Verifies a signed instruction that moves this agent to a new HTTPS server, or answers a probe,
 * before the agent acts on it. verify runs checks in order: instance and message type, nonce,
 * target endpoint, time window, pinned self-signed CA, signer certificate, signer name against the
 * previous server host, and finally an RSA-PSS signature over canonicalPayload. Any failed check
 * throws, mostly IllegalArgumentException with a short code string. Only a fully checked intent
 * yields a VerifiedCandidate. The object keeps no state between calls.
 */
package com.example.mdmagent

import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI
import java.security.NoSuchAlgorithmException
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PSSParameterSpec
import java.util.Base64
import java.util.Date
import java.util.Locale

object SecureMigrationVerifier {
    /**
     * Signed message as received; signatureBase64 and signerCertBase64 are standard Base64 and are
     * decoded only inside verify.
     */
    data class Intent(
        val type: String,
        val instanceId: String,
        val target: String,
        val issuedAt: Long,
        val expiresAt: Long,
        val nonce: String,
        val signatureBase64: String,
        val signerCertBase64: String,
    )

    /**
     * Returned only after every check in verify passes, carrying the normalized target.
     */
    data class VerifiedCandidate(val target: String, val nonce: String, val expiresAt: Long)

    private const val MAX_TTL_SECONDS = 300L
    private val serverIdPattern = Regex("WALTRONE-[A-F0-9]{16}")
    private val noncePattern = Regex("[0-9a-f]{32}")
    /**
     * Host must start with a letter or digit and is at most 253 characters; IPv6 hosts are let
     * through separately.
     */
    private val hostnamePattern = Regex("[a-zA-Z0-9][a-zA-Z0-9.-]{0,252}")

    /**
     * Returns the input unchanged or throws, so callers can use it purely as a validator.
     */
    fun normalizedHttpsEndpoint(value: String): String {
        require(value.length in 10..320) { "INVALID_ENDPOINT" }
        val uri = URI(value)
        require(uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null &&
            uri.rawQuery == null && uri.rawFragment == null &&
            (uri.rawPath == null || uri.rawPath == "" || uri.rawPath == "/") &&
            (uri.port == -1 || uri.port in 1..65535)) { "INVALID_ENDPOINT" }
        val authority = uri.rawAuthority ?: throw IllegalArgumentException("INVALID_ENDPOINT")
        val host = uri.host ?: throw IllegalArgumentException("INVALID_ENDPOINT")
        // Bracketed IPv6 literals contain ':' and so never match hostnamePattern; the address
        // parse admits them instead.
        val ipv6 = host.contains(':') &&
            runCatching { InetAddress.getByName(host) is Inet6Address }.getOrDefault(false)
        require((hostnamePattern.matches(host) || ipv6) && !host.contains("..")) { "INVALID_HOST" }
        val normalized = "https://${authority.lowercase(Locale.ROOT)}"
        require(normalized == value) { "NONCANONICAL_ENDPOINT" }
        return normalized
    }

    /**
     * Builds the exact bytes the signature covers, with keys in alphabetical order and no
     * whitespace, so signer and verifier must produce identical text.
     */
    fun canonicalPayload(intent: Intent): ByteArray {
        require(intent.instanceId.matches(serverIdPattern) && intent.nonce.matches(noncePattern)) {
            "INVALID_ID_OR_NONCE"
        }
        // Called for its exception only; the target is embedded as given.
        normalizedHttpsEndpoint(intent.target)
        return (
            "{\"expires_at\":${intent.expiresAt}," +
            "\"instance_id\":\"${intent.instanceId}\"," +
            "\"issued_at\":${intent.issuedAt}," +
            "\"nonce\":\"${intent.nonce}\"," +
            "\"target\":\"${intent.target}\"," +
            "\"type\":\"${intent.type}\"}"
            ).toByteArray(Charsets.US_ASCII)
    }

    private fun cert(der: ByteArray): X509Certificate =
        CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate

    fun verify(
        intent: Intent,
        expectedInstanceId: String,
        pinnedCaDer: ByteArray,
        previousServerUrl: String,
        nowSeconds: Long = System.currentTimeMillis() / 1000L,
        expectedProbeNonce: String? = null,
    ): VerifiedCandidate {
        // The expected ID is checked against the pattern too, so a blank or malformed expectation
        // never matches.
        require(expectedInstanceId.matches(serverIdPattern) && intent.instanceId == expectedInstanceId) {
            "WRONG_INSTANCE"
        }
        // A null expectedProbeNonce means a migration intent; otherwise the message must be a
        // probe echoing that exact nonce.
        if (expectedProbeNonce == null) {
            require(intent.type == "waltrone-migration-v1") { "WRONG_MESSAGE_TYPE" }
        } else {
            require(intent.type == "waltrone-probe-v1" && expectedProbeNonce.matches(noncePattern) &&
                intent.nonce == expectedProbeNonce) { "WRONG_PROBE_NONCE_OR_TYPE" }
        }
        require(intent.nonce.matches(noncePattern)) { "BAD_NONCE" }
        val target = normalizedHttpsEndpoint(intent.target)
        // Probes get a shorter lifetime than migration intents.
        val maxTtl = if (expectedProbeNonce == null) MAX_TTL_SECONDS else 30L
        // Example for a migration at now=1000: issuedAt 1020, expiresAt 1300 passes (lifetime 280,
        // 20 s ahead); issuedAt 1040 fails as more than 30 s in the future.
        require(intent.expiresAt > intent.issuedAt && intent.expiresAt - intent.issuedAt <= maxTtl &&
            intent.issuedAt <= nowSeconds + 30 && intent.expiresAt >= nowSeconds) { "EXPIRED_OR_INVALID_TIME" }

        // The CA is trusted only because it comes from pinnedCaDer; it must be currently valid, a
        // CA, self-issued and self-signed with RSA.
        val ca = cert(pinnedCaDer)
        ca.checkValidity(Date(nowSeconds * 1000))
        require(ca.basicConstraints >= 0) { "INVALID_CA" }
        require(ca.subjectX500Principal == ca.issuerX500Principal) { "UNEXPECTED_CA_CHAIN" }
        ca.verify(ca.publicKey)
        require(ca.publicKey is RSAPublicKey) { "UNSUPPORTED_CA_KEY" }

        val signerDer = Base64.getDecoder().decode(intent.signerCertBase64)
        // Size bounds are checked before parsing.
        require(signerDer.size in 300..8192) { "INVALID_SIGNER_SIZE" }
        val signer = cert(signerDer)
        signer.checkValidity(Date(nowSeconds * 1000))
        // The signer must be a direct, non-CA child of the pinned CA.
        require(signer.issuerX500Principal == ca.subjectX500Principal && signer.basicConstraints < 0) { "WRONG_ISSUER" }
        signer.verify(ca.publicKey)
        val eku = signer.extendedKeyUsage ?: throw IllegalArgumentException("NO_SERVER_AUTH")
        // Requires the server authentication extended key usage; keyUsage is optional, but if
        // present its digitalSignature bit must be set.
        require(eku.contains("1.3.6.1.5.5.7.3.1")) { "NO_SERVER_AUTH" }
        signer.keyUsage?.let { require(it.isNotEmpty() && it[0]) { "NO_DIGITAL_SIGNATURE" } }

        val key = signer.publicKey as? RSAPublicKey ?: throw IllegalArgumentException("UNSUPPORTED_SIGNER_KEY")
        require(key.modulus.bitLength() >= 2048) { "WEAK_SIGNER_KEY" }
        // The signer must prove it controls the host the agent currently trusts, not the new
        // target.
        val previous = URI(normalizedHttpsEndpoint(previousServerUrl))
        val previousHost = previous.host ?: throw IllegalArgumentException("INVALID_OLD_HOST")
        val names = signer.subjectAlternativeNames ?: throw IllegalArgumentException("NO_SIGNER_SAN")
        // Dotted digits or a colon select IP matching (SAN type 7, compared as address bytes);
        // otherwise a case-insensitive DNS name match (SAN type 2).
        val ipLiteral = previousHost.contains(':') || previousHost.matches(Regex("[0-9.]+"))
        require(names.any { item ->
            val type = item.getOrNull(0) as? Int
            val value = item.getOrNull(1)
            if (ipLiteral) {
                type == 7 && value is String && runCatching {
                    InetAddress.getByName(value).address.contentEquals(InetAddress.getByName(previousHost).address)
                }.getOrDefault(false)
            } else {
                type == 2 && value is String && value.equals(previousHost, ignoreCase = true)
            }
        }) { "WRONG_ORIGINAL_HOST" }

        val signature = Base64.getDecoder().decode(intent.signatureBase64)
        // RSA signatures are exactly the modulus length: a 2048-bit key gives (2048+7)/8 = 256
        // bytes.
        require(signature.size == (key.modulus.bitLength() + 7) / 8) { "INVALID_SIGNATURE_SIZE" }
        // Falls back to the standard algorithm name when the combined name is not provided.
        val verifier = try {
            Signature.getInstance("SHA256withRSA/PSS")
        } catch (_: NoSuchAlgorithmException) {
            Signature.getInstance("RSASSA-PSS")
        }
        verifier.initVerify(key)
        // PSS with SHA-256, MGF1-SHA-256, 32-byte salt and trailer 1 must match the signer's
        // settings exactly.
        verifier.setParameter(PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1))
        verifier.update(canonicalPayload(intent))
        require(verifier.verify(signature)) { "INVALID_SIGNATURE" }
        return VerifiedCandidate(target, intent.nonce, intent.expiresAt)
    }
}
