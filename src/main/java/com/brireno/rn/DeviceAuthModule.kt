/*
 * Exposes promise-based React Native methods that create, inspect, delete and sign with a device
 * key managed by DeviceKeyStore. Both signing entry points build a PromptStrings value and hand it
 * to signWithAuthentication. That method prepares a Signature first, then shows a BiometricPrompt
 * bound to it through a CryptoObject, and after success returns a compact ES256 JWS. Each method
 * settles its promise with resolve or reject, and rejections carry a string code for the
 * JavaScript side.
 */
package com.brireno.rn

import android.util.Base64
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.brireno.rn.DeviceKeyStore.DeviceKeyException
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.gartelio.R
import org.json.JSONObject
import java.security.Signature

/**
 * reactContext supplies the current activity, string resources, the main executor and the
 * BiometricManager lookup.
 */
class DeviceAuthModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = NAME

    @ReactMethod
    fun generateDeviceKey(options: ReadableMap, promise: Promise) {
        try {
            // A missing keyId throws a DeviceKeyException, which the first catch turns into a
            // rejection with its own code.
            val keyId = options.getString("keyId") ?: throw DeviceKeyException(
                "DEVICE_KEY_INVALID",
                "keyId is required and is issued by the service",
            )
            // Each flag defaults to true and is turned off only by an explicit false. For example,
            // {keyId: "a"} gives preferHardware, allowOs and requireAuth all true.
            val preferHardware =
                !options.hasKey("preferHardware") || options.getBoolean("preferHardware")
            val allowOs =
                !options.hasKey("allowOsProtectedFallback") ||
                    options.getBoolean("allowOsProtectedFallback")
            val requireAuth =
                !options.hasKey("requireUserAuthentication") ||
                    options.getBoolean("requireUserAuthentication")

            // This check runs before DeviceKeyStore.generate, so no key is created when neither a
            // strong biometric nor a device credential can be used.
            if (requireAuth && !canAuthenticate()) {
                promise.reject(
                    "USER_AUTHENTICATION_UNAVAILABLE",
                    "this device has no usable biometric or device credential",
                )
                return
            }

            val info = DeviceKeyStore.generate(
                keyId = keyId,
                preferHardware = preferHardware,
                allowOsProtectedFallback = allowOs,
                requireUserAuthentication = requireAuth,
            )

            val result = Arguments.createMap()
            result.putString("keyId", info.keyId)
            // The algorithm name matches the "alg" value that signWithAuthentication writes into
            // every JWS header.
            result.putString("algorithm", "ES256")
            val jwk = Arguments.createMap()
            // Every JWK member is copied as a string.
            info.publicKeyJwk.forEach { (k, v) -> jwk.putString(k, v) }
            result.putMap("publicKeyJwk", jwk)
            result.putString("protectionLevel", info.protectionLevel)
            result.putBoolean("userAuthenticationRequired", info.userAuthenticationRequired)
            result.putBoolean("attestationAvailable", info.attestationAvailable)
            promise.resolve(result)
        } catch (e: DeviceKeyException) {
            // DeviceKeyException carries its own code. Any other failure is reported as
            // DEVICE_OS_PROTECTION_UNAVAILABLE.
            promise.reject(e.code, e.message, e)
        } catch (e: Exception) {
            promise.reject(
                "DEVICE_OS_PROTECTION_UNAVAILABLE",
                "the platform key store could not generate a key: ${e.message}",
                e,
            )
        }
    }

    @ReactMethod
    fun signBindingPayload(keyId: String, payload: String, jwsType: String, promise: Promise) {
        val prompt = PromptStrings(
            title = string(R.string.deviceauth_binding_title, "Register this device"),
            subtitle = null,
            description = string(
                R.string.deviceauth_binding_description,
                "Confirm that you want to register this device for approvals.",
            ),
            cancelLabel = string(R.string.deviceauth_cancel, "Cancel"),
            allowDeviceCredential = true,
        )
        signWithAuthentication(keyId, payload, jwsType, prompt, promise)
    }

    @ReactMethod
    fun signVerificationPayload(
        keyId: String,
        payload: String,
        jwsType: String,
        prompt: ReadableMap,
        promise: Promise,
    ) {
        // A missing title or cancelLabel falls back to a resource string. A missing description
        // becomes empty, and allowDeviceCredential defaults to true unless it is explicitly false.
        val strings = PromptStrings(
            title = prompt.getString("title") ?: string(R.string.deviceauth_approve_title, "Approve request"),
            subtitle = prompt.getString("subtitle"),
            description = prompt.getString("description") ?: "",
            cancelLabel = prompt.getString("cancelLabel") ?: string(R.string.deviceauth_cancel, "Cancel"),
            allowDeviceCredential = !prompt.hasKey("allowDeviceCredential") ||
                prompt.getBoolean("allowDeviceCredential"),
        )
        signWithAuthentication(keyId, payload, jwsType, strings, promise)
    }

    private fun signWithAuthentication(
        keyId: String,
        payload: String,
        jwsType: String,
        prompt: PromptStrings,
        promise: Promise,
    ) {
        // BiometricPrompt needs a FragmentActivity. The cast yields null when there is no current
        // activity or when it is another kind.
        val activity = reactContext.currentActivity as? FragmentActivity
        if (activity == null) {
            promise.reject(
                "USER_AUTHENTICATION_UNAVAILABLE",
                "no foreground activity is available to show the authentication prompt",
            )
            return
        }

        val signature: Signature
        try {
            // The signature is initialized before any UI is shown so it can be wrapped in the
            // CryptoObject. Key problems are rejected here without a prompt.
            signature = DeviceKeyStore.initSignature(keyId)
        } catch (e: DeviceKeyException) {
            promise.reject(e.code, e.message, e)
            return
        } catch (e: Exception) {
            promise.reject(
                "DEVICE_KEY_INVALID",
                "the key could not be prepared for signing: ${e.message}",
                e,
            )
            return
        }

        val executor = ContextCompat.getMainExecutor(reactContext)
        // This choice also decides whether a negative button is required below.
        val authenticators = if (prompt.allowDeviceCredential) AUTHENTICATORS else BIOMETRIC_ONLY

        // The prompt is built and shown on the UI thread, and the callbacks arrive on the main
        // executor.
        activity.runOnUiThread {
            val callback = object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // Only the signature returned with the result is used, because it is the one
                    // the authentication unlocked.
                    val unlocked = result.cryptoObject?.signature
                    if (unlocked == null) {
                        promise.reject(
                            "USER_AUTHENTICATION_UNAVAILABLE",
                            "the authentication result carried no signature",
                        )
                        return
                    }
                    try {
                        val header = JSONObject()
                            .put("alg", "ES256")
                            .put("typ", jwsType)
                            .put("kid", keyId)
                            .toString()
                        // This is the JWS signing input: base64url(header) + "." +
                        // base64url(payload). The bytes signed are the ASCII encoding of that
                        // string.
                        val signingInput = base64Url(header.toByteArray(Charsets.UTF_8)) + "." +
                            base64Url(payload.toByteArray(Charsets.UTF_8))
                        unlocked.update(signingInput.toByteArray(Charsets.US_ASCII))
                        // The resolved value has three dot-separated parts: header, payload and
                        // the 64-byte R||S signature.
                        promise.resolve(signingInput + "." + base64Url(derToJose(unlocked.sign())))
                    } catch (e: Exception) {
                        promise.reject("DEVICE_KEY_INVALID", "the payload could not be signed: ${e.message}", e)
                    }
                }

                // Cancellation and lockout arrive here as USER_AUTHENTICATION_FAILED. A single
                // unmatched biometric attempt goes to onAuthenticationFailed, which is not
                // overridden, so the promise stays pending while the prompt remains open.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    promise.reject("USER_AUTHENTICATION_FAILED", errString.toString())
                }
            }
            val infoBuilder = BiometricPrompt.PromptInfo.Builder()
                .setTitle(prompt.title)
                .setDescription(prompt.description)
            prompt.subtitle?.let { infoBuilder.setSubtitle(it) }
            infoBuilder.setAllowedAuthenticators(authenticators)
            // The biometric library requires negative button text when DEVICE_CREDENTIAL is not
            // allowed and rejects it when it is, so the text is set only in the biometric-only
            // case.
            if (!prompt.allowDeviceCredential) {
                infoBuilder.setNegativeButtonText(prompt.cancelLabel)
            }
            val info = infoBuilder.build()
            // A failure to construct or start the prompt rejects the promise instead of escaping
            // the UI-thread runnable.
            try {
                BiometricPrompt(activity, executor, callback).authenticate(
                    info,
                    BiometricPrompt.CryptoObject(signature),
                )
            } catch (e: Exception) {
                promise.reject(
                    "USER_AUTHENTICATION_UNAVAILABLE",
                    "the authentication prompt could not be shown: ${e.message}",
                    e,
                )
            }
        }
    }

    @ReactMethod
    fun getDeviceKeyStatus(keyId: String, promise: Promise) {
        try {
            val exists = DeviceKeyStore.exists(keyId)
            var invalidated = false
            if (exists) {
                try {
                    // initSignature is called only to detect invalidation. Other
                    // DeviceKeyException codes leave invalidated false, while any other exception
                    // reaches the outer catch as DEVICE_KEY_NOT_FOUND.
                    DeviceKeyStore.initSignature(keyId)
                } catch (e: DeviceKeyException) {
                    invalidated = e.code == "DEVICE_KEY_INVALIDATED"
                }
            }
            val result = Arguments.createMap()
            result.putString("keyId", keyId)
            result.putBoolean("exists", exists)
            result.putBoolean("invalidated", invalidated)
            // Protection details are reported only for a key that exists.
            if (exists) {
                val classification = DeviceKeyStore.classifyWithBasis(keyId)
                result.putString("protectionLevel", classification.level)
                result.putString("protectionBasis", classification.basis)
                result.putBoolean(
                    "userAuthenticationRequired",
                    DeviceKeyStore.isUserAuthenticationRequired(keyId),
                )
            }
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("DEVICE_KEY_NOT_FOUND", e.message, e)
        }
    }

    @ReactMethod
    fun deleteDeviceKey(keyId: String, promise: Promise) {
        try {
            // Any failure, whatever its cause, is reported as DEVICE_KEY_NOT_FOUND.
            DeviceKeyStore.delete(keyId)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject("DEVICE_KEY_NOT_FOUND", e.message, e)
        }
    }

    @ReactMethod
    fun getAttestation(keyId: String, promise: Promise) {
        try {
            // A null chain and any exception both resolve to null rather than rejecting, so
            // callers see attestation as absent instead of as an error.
            val chain = DeviceKeyStore.attestationChain(keyId)
            if (chain == null) {
                promise.resolve(null)
            } else {
                val result = Arguments.createMap()
                result.putString("format", "ANDROID_KEY_ATTESTATION")
                result.putString("evidence", chain)
                promise.resolve(result)
            }
        } catch (e: Exception) {
            promise.resolve(null)
        }
    }

    private fun canAuthenticate(): Boolean {
        val manager = BiometricManager.from(reactContext)
        // This uses the same flags as prompts that allow a device credential. Any status other
        // than BIOMETRIC_SUCCESS counts as unavailable.
        val status = manager.canAuthenticate(AUTHENTICATORS)
        return status == BiometricManager.BIOMETRIC_SUCCESS
    }

    private fun string(resId: Int, fallback: String): String {
        return try {
            // If the resource lookup throws, the English fallback is returned instead.
            reactContext.getString(resId)
        } catch (e: Exception) {
            fallback
        }
    }

    private fun base64Url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    // ES256 in a JWS uses the fixed-length R || S form instead of the DER sequence the platform returns.
    private fun derToJose(der: ByteArray): ByteArray {
        // Offset 2 skips the SEQUENCE tag and its length byte, and only single-byte lengths are
        // read. For example, in 30 45 02 21 00 <32 bytes> 02 20 <32 bytes>, rLength is 0x21 = 33,
        // r is der[4 until 37], offset becomes 37, sLength is der[38] = 32, and s starts at 39.
        var offset = 2
        val rLength = der[offset + 1].toInt()
        val r = der.copyOfRange(offset + 2, offset + 2 + rLength)
        offset += 2 + rLength
        val sLength = der[offset + 1].toInt()
        val s = der.copyOfRange(offset + 2, offset + 2 + sLength)
        // ES256 uses P-256, so R and S each take 32 bytes.
        val out = ByteArray(64)
        // Leading zero bytes added by DER for sign are dropped. The 33-byte r above becomes 32
        // bytes and lands at out[0], while a 31-byte value would land at out[1] with out[0] left
        // zero.
        val rTrimmed = r.dropWhile { it == 0.toByte() }.toByteArray()
        val sTrimmed = s.dropWhile { it == 0.toByte() }.toByteArray()
        rTrimmed.copyInto(out, 32 - rTrimmed.size)
        sTrimmed.copyInto(out, 64 - sTrimmed.size)
        return out
    }

    /**
     * PromptStrings holds the prompt text and the credential choice that signWithAuthentication
     * applies to the PromptInfo builder.
     */
    private data class PromptStrings(
        val title: String,
        val subtitle: String?,
        val description: String,
        val cancelLabel: String,
        val allowDeviceCredential: Boolean,
    )

    companion object {
        const val NAME = "DeviceAuthModule"

        /**
         * These are the default authenticators, used by canAuthenticate and by any prompt that
         * allows a device credential.
         */
        private const val AUTHENTICATORS =
            BiometricManager.Authenticators.BIOMETRIC_STRONG or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL

        private const val BIOMETRIC_ONLY = BiometricManager.Authenticators.BIOMETRIC_STRONG
    }
}
