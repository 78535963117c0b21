/*
 * Drives DeviceAuthModule as an app would, under Robolectric. run generates a key, reads its
 * status and attestation, signs a binding payload and a verification payload, deletes the key and
 * reads the status again, printing how each promise settled. Host builds the React side around a
 * resumed activity, installs AndroidKeyStoreStub as the keystore and takes the module from
 * DeviceAuthPackage; Settled records each outcome. Every call runs its job and then drains the
 * main looper, so a signing call stops at its prompt until approve passes it.
 */
package com.brireno.rn

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.brireno.rn.stubs.AndroidKeyStoreStub
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * The example: it does the React Native host's part under Robolectric, then calls each job once as
 * the app's JavaScript would, approving each prompt as the user would, and prints what each promise
 * settles with. Started by the README's command; `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceAuthExample {

    @Test
    fun run() {
        val host = Host()
        val module = host.module
        val keyId = "device-1"
        // Settled is printed after approve because it is filled in place: a signing call holds
        // nothing until the prompt succeeds and the looper runs its callback.
        fun show(name: String, approve: Boolean = false, job: (Promise) -> Unit) {
            val settled = host.call(job)
            if (approve) host.approve()
            println("$name: $settled")
        }
        show("generateDeviceKey") { module.generateDeviceKey(JavaOnlyMap.of("keyId", keyId), it) }
        show("getDeviceKeyStatus") { module.getDeviceKeyStatus(keyId, it) }
        show("getAttestation") { module.getAttestation(keyId, it) }
        // Only the two signing calls wait on a prompt, so only they pass approve = true.
        show("signBindingPayload", approve = true) {
            module.signBindingPayload(keyId, """{"device":"d-1"}""", "binding+jwt", it)
        }
        val prompt = JavaOnlyMap.of("title", "Approve sign-in", "description", "Sign in on the web")
        show("signVerificationPayload", approve = true) {
            module.signVerificationPayload(keyId, """{"request":"r-1"}""", "approval+jwt", prompt, it)
        }
        show("deleteDeviceKey") { module.deleteDeviceKey(keyId, it) }
        // After the delete, the same query resolves with exists false rather than rejecting.
        show("getDeviceKeyStatus") { module.getDeviceKeyStatus(keyId, it) }
    }
}

/**
 * The React Native host's part: a React context over the Robolectric application, a resumed
 * FragmentActivity as its current activity, a device that can authenticate, and the module as
 * DeviceAuthPackage hands it over.
 */
class Host {
    val activity: FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    val context = BridgeReactContext(RuntimeEnvironment.getApplication())
    val module: DeviceAuthModule

    init {
        // install comes first, so every KeyStore the module opens resolves to an empty in-memory
        // store at the default security level. onHostResume then makes activity the current
        // activity, which signing needs.
        AndroidKeyStoreStub.install()
        context.onHostResume(activity)
        canAuthenticate(true)
        module = DeviceAuthPackage().createNativeModules(context).single() as DeviceAuthModule
    }

    /**
     * Sets whether BiometricManager reports that the device can authenticate. When it cannot,
     * generate with user authentication, the default, rejects with
     * USER_AUTHENTICATION_UNAVAILABLE.
     */
    fun canAuthenticate(can: Boolean) =
        Shadow.extract<ShadowBiometricManager>(context.getSystemService(BiometricManager::class.java))
            .setCanAuthenticate(can)

    /** Makes one call and lets the main thread run until it settles or waits on the user. */
    fun call(job: (Promise) -> Unit): Settled = Settled().also { job(it); idle() }

    /** The user passes the prompt. */
    fun approve() {
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
    }

    /**
     * Robolectric's main looper is paused, so queued tasks run only when idle is called.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

/** The promise a call hands the module: it keeps what the call settles with. */
class Settled : Promise {
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) {
        this.value = value
    }

    /**
     * Every overload ends here. throwable and userInfo are dropped, and a later settle overwrites
     * an earlier one.
     */
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
        this.code = code
        this.message = message
    }

    override fun reject(code: String, message: String?) = reject(code, message, null, null)
    override fun reject(code: String, throwable: Throwable?) = reject(code, null, throwable, null)
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message, throwable, null)
    override fun reject(throwable: Throwable) = reject(null, null, throwable, null)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = reject(null, null, throwable, userInfo)
    override fun reject(code: String, userInfo: WritableMap) = reject(code, null, null, userInfo)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = reject(code, null, throwable, userInfo)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = reject(code, message, null, userInfo)
    override fun reject(message: String) = reject(null, message, null, null)

    /**
     * Prints, for example, "resolved null" for a delete or "rejected USER_AUTHENTICATION_FAILED:
     * Cancelled" for a cancelled prompt.
     */
    override fun toString() = if (code != null) "rejected $code: $message" else "resolved $value"
}
