/*
 * Keeps one EC P-256 signing key in the Android Keystore under a fixed alias, creating it on first
 * use, and exposes its public key as Base64 plus a way to sign challenge strings with it. Both
 * public methods call ensureKey first, so either can be called first.
 */
package com.example.mdmagent

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

object DeviceIdentity {
    private const val ALIAS = "waltrone-mdm-device-identity-v1"

    private fun ensureKey() {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // An existing key is reused, so the public key and signatures stay stable across calls and
        // restarts.
        if (ks.containsAlias(ALIAS)) return
        // The SHA-256 digest allowed here must match the SHA256withECDSA used in signChallenge; no
        // user authentication is needed to sign.
        val spec = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false)
            .build()
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
            initialize(spec)
            // The generated pair is stored in the keystore under ALIAS; the returned object is not
            // needed.
            generateKeyPair()
        }
    }

    fun publicKeyBase64(): String {
        ensureKey()
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val cert = ks.getCertificate(ALIAS)
        // The key's encoded form is X.509 SubjectPublicKeyInfo; NO_WRAP keeps the Base64 on one
        // line.
        return Base64.encodeToString(cert.publicKey.encoded, Base64.NO_WRAP)
    }

    fun signChallenge(challenge: String): String {
        ensureKey()
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val key = ks.getKey(ALIAS, null) as PrivateKey
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(key)
        // The challenge is signed as UTF-8 bytes, so the verifier must encode it the same way.
        sig.update(challenge.toByteArray(Charsets.UTF_8))
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP)
    }
}
