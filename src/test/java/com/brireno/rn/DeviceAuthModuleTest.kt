/*
 * Checks the promise results of DeviceAuthModule under Robolectric. JUnit makes a new instance per
 * test, so each test gets a fresh Host with an emptied keystore. Signing tests read the shown
 * prompt through ShadowBiometricPrompt, approve it, and verify the returned compact JWS against
 * the JWK from generation, rebuilding the P-256 key from its x and y. Hardware is varied through
 * AndroidKeyStoreStub.bestSecurityLevel, and authentication availability through
 * Host.canAuthenticate.
 */
package com.brireno.rn

import android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG
import android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
import android.security.keystore.KeyProperties.SECURITY_LEVEL_SOFTWARE
import android.security.keystore.KeyProperties.SECURITY_LEVEL_STRONGBOX
import android.security.keystore.KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE
import com.brireno.rn.stubs.AndroidKeyStoreStub
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.gartelio.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt
import java.math.BigInteger
import java.security.*
import java.security.spec.*
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class DeviceAuthModuleTest {

    private val host = Host()
    private val module = host.module

    /**
     * Extra options follow keyId as alternating names and values; for example, generate(KEY,
     * "preferHardware", false) adds preferHardware=false.
     */
    private fun generate(keyId: String = KEY, vararg options: Any) =
        host.call { module.generateDeviceKey(JavaOnlyMap.of("keyId", keyId, *options), it) }

    private fun jwk() = (generate().value as ReadableMap).getMap("publicKeyJwk")!!

    private fun status(keyId: String = KEY) = (host.call { module.getDeviceKeyStatus(keyId, it) }.value as ReadableMap).toHashMap()

    /**
     * Reads the public key from the leaf certificate stored under KEY, which the JWK and the
     * attestation must match.
     */
    private fun storedKey() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getCertificate(KEY).publicKey

    /**
     * Does not approve: the returned Settled stays empty until the test passes or fails the
     * prompt.
     */
    private fun bind() = host.call { module.signBindingPayload(KEY, PAYLOAD, "binding+jwt", it) }

    private fun prompt() = ShadowBiometricPrompt.getCurrentPrompt()!!

    @Test
    fun packageRegistersTheModule() {
        val modules = DeviceAuthPackage().createNativeModules(host.context)
        assertEquals(listOf("DeviceAuthModule"), modules.map { it.name })
        assertTrue(modules.single() is DeviceAuthModule)
    }

    @Test
    fun generateDeviceKeyReturnsAJwkOfTheStoredKey() {
        val key = (generate().value as ReadableMap).toHashMap()
        val jwk = key.remove("publicKeyJwk") as ReadableMap
        // With no options the result pins the defaults: HARDWARE from the default
        // trusted-environment level, user authentication required, and an attestation chain
        // present.
        val expected = mapOf(
            "keyId" to KEY, "algorithm" to "ES256", "protectionLevel" to "HARDWARE",
            "userAuthenticationRequired" to true, "attestationAvailable" to true,
        )
        assertEquals(expected, key)
        assertEquals(listOf("EC", "P-256"), listOf(jwk.getString("kty"), jwk.getString("crv")))
        // Equal keys show that the JWK's x and y decode to the stored key's point.
        assertEquals(storedKey(), publicKey(jwk))
    }

    @Test
    fun getDeviceKeyStatusReportsTheKey() {
        generate()
        val expected = mapOf(
            "keyId" to KEY, "exists" to true, "invalidated" to false, "protectionLevel" to "HARDWARE",
            "protectionBasis" to "TRUSTED_ENVIRONMENT", "userAuthenticationRequired" to true,
        )
        assertEquals(expected, status())
    }

    @Test
    fun deleteDeviceKeyRemovesTheKeyAndRejectsAnUnknownOne() {
        generate()
        assertEquals("resolved null", host.call { module.deleteDeviceKey(KEY, it) }.toString())
        assertEquals(false, status()["exists"])
        assertEquals("DEVICE_KEY_NOT_FOUND", host.call { module.deleteDeviceKey(KEY, it) }.code)
    }

    @Test
    fun getAttestationHandsOverTheChainLeafFirst() {
        generate()
        val attestation = host.call { module.getAttestation(KEY, it) }.value as ReadableMap
        assertEquals("ANDROID_KEY_ATTESTATION", attestation.getString("format"))
        val chain = attestation.getString("evidence")!!.split(",")
        assertEquals(2, chain.size)
        // The leaf comes first, and under AndroidKeyStoreStub its certificate encodes to the key
        // itself.
        assertArrayEquals(storedKey().encoded, Base64.getDecoder().decode(chain[0]))
        assertNull(host.call { module.getAttestation("unknown", it) }.value)
    }

    @Test
    fun signBindingPayloadReturnsAVerifiableJwsAfterTheAppsPrompt() {
        val jwk = jwk()
        val jws = bind()
        // Without caller options, the binding prompt takes its title and description from the
        // app's string resources.
        assertEquals(host.context.getString(R.string.deviceauth_binding_title), prompt().title)
        assertEquals(host.context.getString(R.string.deviceauth_binding_description), prompt().description)
        host.approve()
        assertVerifies(jws.value as String, "binding+jwt", jwk)
    }

    @Test
    fun signVerificationPayloadReturnsAVerifiableJwsAfterTheCallersPrompt() {
        val jwk = jwk()
        val options = JavaOnlyMap.of("title", "Approve", "subtitle", "Sign-in", "description", "From Lisbon")
        val jws = host.call { module.signVerificationPayload(KEY, PAYLOAD, "approval+jwt", options, it) }
        assertEquals(listOf("Approve", "Sign-in", "From Lisbon"), prompt().run { listOf(title, subtitle, description) })
        host.approve()
        assertVerifies(jws.value as String, "approval+jwt", jwk)
    }

    @Test
    fun strongBoxIsPreferredAndEachLevelIsClassified() {
        // On a StrongBox device, preferHardware true keeps StrongBox; with false the spec skips
        // StrongBox and gets TRUSTED_ENVIRONMENT. The UNKNOWN_SECURE and SOFTWARE devices first
        // throw StrongBoxUnavailableException and are generated again at their best level. The
        // SOFTWARE case resolves only because the fallback is allowed by default.
        val cases = listOf(
            Triple(SECURITY_LEVEL_STRONGBOX, true, "HARDWARE STRONGBOX"),
            Triple(SECURITY_LEVEL_STRONGBOX, false, "HARDWARE TRUSTED_ENVIRONMENT"),
            Triple(SECURITY_LEVEL_UNKNOWN_SECURE, true, "HARDWARE UNKNOWN_SECURE"),
            Triple(SECURITY_LEVEL_SOFTWARE, true, "OS_PROTECTED SOFTWARE"),
        )
        cases.forEachIndexed { i, (level, preferHardware, expected) ->
            AndroidKeyStoreStub.bestSecurityLevel = level
            // Each case uses its own alias, since the keys from earlier cases stay in the
            // keystore.
            generate("key-$i", "preferHardware", preferHardware)
            val status = status("key-$i")
            assertEquals(expected, "${status["protectionLevel"]} ${status["protectionBasis"]}")
        }
    }

    @Test
    fun anOsProtectedKeyIsRefusedAndDeletedUnlessTheFallbackIsAllowed() {
        AndroidKeyStoreStub.bestSecurityLevel = SECURITY_LEVEL_SOFTWARE
        // SOFTWARE classifies as OS_PROTECTED, so generate deletes the new key and rejects; the
        // status then shows no key left.
        assertEquals("DEVICE_HARDWARE_PROTECTION_UNAVAILABLE", generate(KEY, "allowOsProtectedFallback", false).code)
        assertEquals(false, status()["exists"])
    }

    @Test
    fun generateRejectsAMissingKeyIdAndAuthenticationTheDeviceLacks() {
        assertEquals("DEVICE_KEY_INVALID", host.call { module.generateDeviceKey(JavaOnlyMap(), it) }.code)
        host.canAuthenticate(false)
        // With authentication unavailable, the default generate rejects and stores nothing, while
        // requireUserAuthentication false still yields a key.
        assertEquals("USER_AUTHENTICATION_UNAVAILABLE", generate().code)
        assertEquals(false, status()["exists"])
        val key = generate(KEY, "requireUserAuthentication", false).value as ReadableMap
        assertEquals(false, key.getBoolean("userAuthenticationRequired"))
    }

    @Test
    fun signingRejectsACancelledPromptAnUnknownKeyAndNoActivity() {
        generate()
        val cancelled = bind()
        // The error reaches the module's callback once the looper idles, and its string becomes
        // the rejection message.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        host.idle()
        assertEquals("rejected USER_AUTHENTICATION_FAILED: Cancelled", cancelled.toString())

        val unknown = host.call { module.signBindingPayload("unknown", PAYLOAD, "binding+jwt", it) }
        assertEquals("DEVICE_KEY_NOT_FOUND", unknown.code)
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())

        // With no current activity, signing is rejected as unavailable instead of prompting.
        host.context.onHostDestroy()
        assertEquals("USER_AUTHENTICATION_UNAVAILABLE", bind().code)
    }

    @Test
    fun withoutDeviceCredentialThePromptIsBiometricOnlyWithTheCancelLabel() {
        generate()
        val options = JavaOnlyMap.of("cancelLabel", "Not now", "allowDeviceCredential", false)
        host.call { module.signVerificationPayload(KEY, PAYLOAD, "approval+jwt", options, it) }
        // allowDeviceCredential false narrows the prompt to strong biometrics. Such a prompt needs
        // a negative button, and cancelLabel supplies its text.
        assertEquals(BIOMETRIC_STRONG, prompt().allowedAuthenticators)
        assertEquals("Not now", prompt().negativeButtonText)
    }

    private fun publicKey(jwk: ReadableMap): PublicKey {
        // Rebuilds the P-256 public key from the JWK: the named curve gives the ECParameterSpec,
        // and x and y give the point.
        val params = AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
        val point = ECPoint(coordinate(jwk.getString("x")!!), coordinate(jwk.getString("y")!!))
        return KeyFactory.getInstance("EC")
            .generatePublic(ECPublicKeySpec(point, params.getParameterSpec(ECParameterSpec::class.java)))
    }

    private fun coordinate(value: String): BigInteger {
        val bytes = Base64.getUrlDecoder().decode(value)
        // Requiring exactly 32 bytes checks the padding DeviceKeyStore applies; signum 1 reads the
        // bytes as unsigned.
        assertEquals(32, bytes.size)
        return BigInteger(1, bytes)
    }

    private fun assertVerifies(jws: String, type: String, jwk: ReadableMap) {
        val parts = jws.split(".")
        assertEquals(3, parts.size)
        val (header, payload, signature) = parts.map { Base64.getUrlDecoder().decode(it) }
        // The header must match exactly, key order included, since the signature covers its
        // encoded bytes.
        assertEquals("""{"alg":"ES256","typ":"$type","kid":"$KEY"}""", String(header))
        assertEquals(PAYLOAD, String(payload))
        // An ES256 JWS signature is r and s as 32 bytes each rather than DER, which is the form
        // the P1363 verifier takes.
        assertEquals(64, signature.size)
        val verifier = Signature.getInstance("SHA256withECDSAinP1363Format").apply { initVerify(publicKey(jwk)) }
        // The signing input is the header and payload segments as sent, joined by a dot.
        verifier.update("${parts[0]}.${parts[1]}".toByteArray())
        assertTrue(verifier.verify(signature))
    }

    private companion object {
        const val KEY = "device-1"
        const val PAYLOAD = """{"nonce":"n-1"}"""
    }
}
