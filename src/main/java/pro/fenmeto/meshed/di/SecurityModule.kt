/*
 * Registers security singletons in Koin: encryption and authentication services built with no
 * arguments, plus key store, key exchange and key rotation built from a device id passed as a
 * parameter. The SecurityManager singleton combines all of them, reusing the key singletons when
 * Koin returns them and otherwise building local ones from its own parameters. Each single is
 * created once, so the parameters given at first resolution fix the device id and key afterwards.
 */
package pro.fenmeto.meshed.di

import org.koin.core.parameter.parametersOf
import org.koin.dsl.module
import pro.fenmeto.meshed.security.AesGcmEncryptionService
import pro.fenmeto.meshed.security.AuthenticationService
import pro.fenmeto.meshed.security.EncryptionService
import pro.fenmeto.meshed.security.HmacAuthenticationService
import pro.fenmeto.meshed.security.KeyExchange
import pro.fenmeto.meshed.security.KeyRotation
import pro.fenmeto.meshed.security.KeyStore
import pro.fenmeto.meshed.security.SecurityManager

/**
 * Koin module for security services.
 *
 * Provides:
 * - EncryptionService: AES-GCM encryption
 * - AuthenticationService: HMAC authentication
 * - KeyStore: Network key storage
 * - KeyExchange: Key exchange
 * - KeyRotation: Key lifecycle management
 * - SecurityManager: Unified security facade
 */
val securityModule =
    module {
        // Encryption service
        single<EncryptionService> { AesGcmEncryptionService() }

        // Authentication service
        single<AuthenticationService> { HmacAuthenticationService() }

        // Key storage
        single { parameters ->
            val deviceId: String = parameters.get()
            // The key is optional; when omitted, KeyStore receives null.
            val initialKey: ByteArray? = parameters.getOrNull()
            KeyStore(deviceId, initialKey)
        }

        // Key exchange
        single { parameters ->
            val deviceId: String = parameters.get()
            KeyExchange(deviceId)
        }

        // Key rotation manager
        single { parameters ->
            val deviceId: String = parameters.get()
            KeyRotation(deviceId)
        }

        // Security manager - unified facade
        // Requires: deviceId (String), optional networkKey (ByteArray?)
        single { parameters ->
            val deviceId: String = parameters.get()
            // The same key seeds a fallback KeyStore and is also passed as initialNetworkKey.
            val networkKey: ByteArray? = parameters.getOrNull()

            // A fallback instance built here is not registered in Koin, so other consumers will
            // not see it.
            val keyStore = getOrNull<KeyStore> { parametersOf(deviceId, networkKey) } ?: KeyStore(deviceId, networkKey)
            val keyExchange = getOrNull<KeyExchange> { parametersOf(deviceId) } ?: KeyExchange(deviceId)
            val keyRotation = getOrNull<KeyRotation> { parametersOf(deviceId) } ?: KeyRotation(deviceId)

            // Encryption and authentication always come from the registered singletons.
            SecurityManager(
                deviceId = deviceId,
                encryptionService = get(),
                authenticationService = get(),
                keyStore = keyStore,
                keyExchange = keyExchange,
                keyRotation = keyRotation,
                networkKey = networkKey,
            )
        }
    }
