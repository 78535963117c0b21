/*
 * Generates device keys, reports on them, opens them for signing and deletes them, going through
 * the platform keystore provider at every step. generate asks for StrongBox when preferred and
 * falls back when the device lacks it, reads back the security level the key really got, and then
 * either deletes the key or returns its public key as a JWK. No key or KeyStore is cached: each
 * call loads a fresh KeyStore, so the keystore's entries are the only state that generate,
 * initSignature, delete and the status queries share.
 */
package com.brireno.rn

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

/** Device keys: EC P-256 signing keys in the platform's "AndroidKeyStore", each under the alias keyId. */
object DeviceKeyStore {

    class DeviceKeyException(val code: String, message: String) : Exception(message)

    class GeneratedKey(
        val keyId: String,
        val publicKeyJwk: Map<String, String>,
        val protectionLevel: String,
        val userAuthenticationRequired: Boolean,
        val attestationAvailable: Boolean,
    )

    class Classification(val level: String, val basis: String)

    private const val PROVIDER = "AndroidKeyStore"

    fun generate(
        keyId: String,
        preferHardware: Boolean,
        allowOsProtectedFallback: Boolean,
        requireUserAuthentication: Boolean,
    ): GeneratedKey {
        // With preferHardware true the first spec asks for StrongBox; a device without it throws
        // StrongBoxUnavailableException, and the same alias is generated again without StrongBox.
        val publicKey = try {
            generateKeyPair(keyId, preferHardware, requireUserAuthentication)
        } catch (e: StrongBoxUnavailableException) {
            generateKeyPair(keyId, false, requireUserAuthentication)
        }.public as ECPublicKey

        val level = classifyWithBasis(keyId).level
        if (level == "OS_PROTECTED" && !allowOsProtectedFallback) {
            // Deleting before the throw leaves nothing under keyId, so exists and a later generate
            // do not see a refused key.
            delete(keyId)
            throw DeviceKeyException(
                "DEVICE_HARDWARE_PROTECTION_UNAVAILABLE",
                "the key is not hardware-protected and the OS-protected fallback is not allowed",
            )
        }
        val jwk = mapOf(
            "kty" to "EC",
            "crv" to "P-256",
            "x" to coordinate(publicKey.w.affineX),
            "y" to coordinate(publicKey.w.affineY),
        )
        // attestationAvailable is true only when the keystore holds a chain of at least two
        // certificates for the key.
        return GeneratedKey(keyId, jwk, level, isUserAuthenticationRequired(keyId), attestationChain(keyId) != null)
    }

    private fun generateKeyPair(keyId: String, strongBox: Boolean, requireUserAuthentication: Boolean) =
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER).run {
            val spec = KeyGenParameterSpec.Builder(keyId, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                // The service issues keyId, so it serves as the attestation challenge.
                .setAttestationChallenge(keyId.toByteArray(Charsets.UTF_8))
                .setIsStrongBoxBacked(strongBox)
            if (requireUserAuthentication) {
                // Every use needs the user, by the authenticators the module's prompt allows.
                spec.setUserAuthenticationRequired(true).setUserAuthenticationParameters(
                    0,
                    KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL,
                )
            }
            initialize(spec.build())
            generateKeyPair()
        }

    /**
     * STRONGBOX, TRUSTED_ENVIRONMENT and UNKNOWN_SECURE count as HARDWARE. SOFTWARE and any level
     * not listed count as OS_PROTECTED, which generate refuses unless the fallback is allowed.
     */
    fun classifyWithBasis(keyId: String): Classification = when (keyInfo(keyId).securityLevel) {
        KeyProperties.SECURITY_LEVEL_STRONGBOX -> Classification("HARDWARE", "STRONGBOX")
        KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> Classification("HARDWARE", "TRUSTED_ENVIRONMENT")
        KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE -> Classification("HARDWARE", "UNKNOWN_SECURE")
        KeyProperties.SECURITY_LEVEL_SOFTWARE -> Classification("OS_PROTECTED", "SOFTWARE")
        else -> Classification("OS_PROTECTED", "UNKNOWN")
    }

    fun isUserAuthenticationRequired(keyId: String): Boolean = keyInfo(keyId).isUserAuthenticationRequired

    fun exists(keyId: String): Boolean = keyStore().containsAlias(keyId)

    /**
     * getKey gives null for an unknown alias, and the as? cast turns that into
     * DEVICE_KEY_NOT_FOUND. For a key that needs user authentication, the returned Signature is
     * initialised, but sign() works only after the user passes a prompt that uses it.
     */
    fun initSignature(keyId: String): Signature {
        val key = keyStore().getKey(keyId, null) as? PrivateKey
            ?: throw DeviceKeyException("DEVICE_KEY_NOT_FOUND", "no device key $keyId")
        return try {
            Signature.getInstance("SHA256withECDSA").apply { initSign(key) }
        } catch (e: KeyPermanentlyInvalidatedException) {
            throw DeviceKeyException("DEVICE_KEY_INVALIDATED", "the device key $keyId was invalidated")
        }
    }

    fun delete(keyId: String) {
        val store = keyStore()
        if (!store.containsAlias(keyId)) throw DeviceKeyException("DEVICE_KEY_NOT_FOUND", "no device key $keyId")
        store.deleteEntry(keyId)
    }

    /** Each certificate's DER in base64, leaf first, joined by ","; null for a chain of fewer than two. */
    fun attestationChain(keyId: String): String? {
        val chain = keyStore().getCertificateChain(keyId)
        // An unknown alias gives a null chain. Both that and a one-certificate chain yield null,
        // which generate reports as attestationAvailable false.
        if (chain == null || chain.size < 2) return null
        return chain.joinToString(",") { Base64.encodeToString(it.encoded, Base64.NO_WRAP) }
    }

    private fun keyStore(): KeyStore = KeyStore.getInstance(PROVIDER).apply { load(null) }

    private fun keyInfo(keyId: String): KeyInfo {
        val key = keyStore().getKey(keyId, null) as PrivateKey
        return KeyFactory.getInstance(key.algorithm, PROVIDER).getKeySpec(key, KeyInfo::class.java)
    }

    // A JWK coordinate: 32 big-endian bytes, base64url without padding.
    private fun coordinate(value: BigInteger): String {
        // toByteArray is signed and minimal. A coordinate with its top bit set gives 33 bytes
        // starting with a 0, which takeLast drops. One below 2^247 gives 31 bytes or fewer and is
        // padded with leading zeros. Either way the output is 32 bytes, which is 43 base64url
        // characters.
        val bytes = value.toByteArray().takeLast(32).toByteArray()
        return Base64.encodeToString(
            ByteArray(32 - bytes.size) + bytes,
            Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
        )
    }
}
