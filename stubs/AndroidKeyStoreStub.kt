/*
 * Stand-in for the device's keystore, which no JVM has: a JCA provider registered as
 * "AndroidKeyStore" that keeps EC keys in memory by alias. Its KeyPairGenerator "EC" takes a
 * KeyGenParameterSpec and its KeyFactory gives KeyInfo. The device's best hardware is one setting.
 */
package com.brireno.rn.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties.ORIGIN_GENERATED
import android.security.keystore.KeyProperties.SECURITY_LEVEL_SOFTWARE
import android.security.keystore.KeyProperties.SECURITY_LEVEL_STRONGBOX
import android.security.keystore.KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.*
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.KeySpec
import java.util.Collections

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "stand-in for the device keystore") {

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
        put("KeyFactory.EC", Factory::class.java.name)
    }

    private class Entry(val pair: KeyPair, val spec: KeyGenParameterSpec, val level: Int, val chain: Array<Certificate>)

    /** A minimal certificate: it carries its key and encodes to that key's encoding. */
    private class StubCertificate(private val key: PublicKey) : Certificate("X.509") {
        /**
         * Encodes to the public key's own encoding, whereas a real keystore certificate encodes to
         * a full X.509 certificate.
         */
        override fun getEncoded(): ByteArray = key.encoded
        override fun getPublicKey() = key
        override fun verify(key: PublicKey) = TODO()
        override fun verify(key: PublicKey, sigProvider: String) = TODO()
        override fun toString() = "StubCertificate($key)"
    }

    class Generator : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun initialize(keysize: Int, random: SecureRandom?) = TODO()

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        /**
         * No lock-screen check is made here, whereas the real AndroidKeyStore refuses to generate
         * a key requiring user authentication when no secure lock screen is set up.
         */
        override fun generateKeyPair(): KeyPair {
            if (spec.isStrongBoxBacked && bestSecurityLevel != SECURITY_LEVEL_STRONGBOX) {
                throw StrongBoxUnavailableException("this device has no StrongBox")
            }
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
            val level = when {
                spec.isStrongBoxBacked -> SECURITY_LEVEL_STRONGBOX
                bestSecurityLevel == SECURITY_LEVEL_STRONGBOX -> SECURITY_LEVEL_TRUSTED_ENVIRONMENT
                else -> bestSecurityLevel
            }
            val leaf: Certificate = StubCertificate(pair.public)
            val chain = if (spec.attestationChallenge != null) arrayOf(leaf, StubCertificate(attestationKey)) else arrayOf(leaf)
            entries[spec.keystoreAlias] = Entry(pair, spec, level, chain)
            return pair
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?) = entries[alias]?.pair?.private
        override fun engineGetCertificateChain(alias: String) = entries[alias]?.chain
        override fun engineGetCertificate(alias: String) = entries[alias]?.chain?.first()
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineDeleteEntry(alias: String) {
            entries.remove(alias)
        }
        override fun engineAliases() = Collections.enumeration(entries.keys)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = alias in entries
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetCreationDate(alias: String) = TODO()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = TODO()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = TODO()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = TODO()
        override fun engineGetCertificateAlias(cert: Certificate) = TODO()
        override fun engineStore(stream: OutputStream, password: CharArray?) = TODO()
    }

    class Factory : KeyFactorySpi() {
        /**
         * Returns a KeyInfo whatever spec class is asked for, whereas the real AndroidKeyStore
         * KeyFactory throws InvalidKeySpecException for specs it cannot give, such as private-key
         * material.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : KeySpec> engineGetKeySpec(key: Key, keySpec: Class<T>): T {
            val (alias, entry) = entries.entries.first { it.value.pair.private == key }
            val spec = entry.spec
            val secure = entry.level != SECURITY_LEVEL_SOFTWARE
            return KeyInfo(
                alias, secure, ORIGIN_GENERATED, 256, null, null, null, spec.purposes, arrayOf(), arrayOf(), arrayOf(), arrayOf(),
                spec.isUserAuthenticationRequired, spec.userAuthenticationValidityDurationSeconds,
                spec.userAuthenticationType, secure, false, false, false, false, false, entry.level, -1,
            ) as T
        }
        override fun engineGeneratePublic(keySpec: KeySpec) = TODO()
        override fun engineGeneratePrivate(keySpec: KeySpec) = TODO()
        override fun engineTranslateKey(key: Key) = TODO()
    }

    companion object {
        /** The device's best hardware, as a KeyInfo security level. */
        var bestSecurityLevel = SECURITY_LEVEL_TRUSTED_ENVIRONMENT

        private val entries = HashMap<String, Entry>()
        private val attestationKey by lazy { KeyPairGenerator.getInstance("EC").generateKeyPair().public }

        /** Registers an empty keystore in place of any that an earlier sandbox left. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStub())
            entries.clear()
            bestSecurityLevel = SECURITY_LEVEL_TRUSTED_ENVIRONMENT
        }
    }
}
