/*
 * Stand-in for the device's biometric hardware: when the user passes the prompt, the callback gets
 * the CryptoObject that was given to authenticate, as a device unlocks it. Errors and
 * cancellation pass through as Robolectric's ShadowBiometricPrompt gives them.
 */
package com.brireno.rn.stubs

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBiometricPrompt
import java.util.concurrent.Executor

@Implements(BiometricPrompt::class)
class ShadowUnlockingBiometricPrompt : ShadowBiometricPrompt() {

    @Implementation
    override fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) {
        // Only success and error are forwarded; a real BiometricPrompt also calls
        // onAuthenticationFailed and onAuthenticationHelp, which this wrapper never passes on.
        super.authenticate(crypto, cancel, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) =
                callback.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(crypto, result.authenticationType))

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) =
                callback.onAuthenticationError(errorCode, errString)
        })
    }
}
