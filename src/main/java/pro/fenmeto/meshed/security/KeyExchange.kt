package pro.fenmeto.meshed.security

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec

import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Key exchange manager using Elliptic Curve Diffie-Hellman (ECDH).
 *
 * Protocol:
 * 1. Device A generates EC key pair, sends public key to Device B
 * 2. Device B generates EC key pair, sends public key to Device A
 * 3. Both compute shared secret using ECDH
 * 4. Both derive same AES key using HMAC-SHA256(sharedSecret, nonceA || nonceB || context)
 *
 * Uses a 256-bit EC key pair.
 *
 * @property deviceId Local device identifier
 */
class KeyExchange(
    private val deviceId: String?
) {
    /** Secure random number generator */
    private val secureRandom = SecureRandom()

    /** Pending key exchanges (deviceId -> exchange state) */
    private val pendingExchanges = mutableMapOf<String, ECDHKeyExchange>()

    /**
     * Initiate key exchange with a remote device.
     *
     * Generates EC key pair and nonce, stores state.
     *
     * @param remoteDeviceId Target device ID
     * @return Initiation message to send to remote device, or null if key generation failed
     */
    fun initiateKeyExchange(remoteDeviceId: String?): ECDHKeyExchangeInit? {
        val remoteId = remoteDeviceId ?: ""

        // Generate EC key pair for ECDH
        val keyPair = generateECDHKeyPair() ?: return null

        // Generate nonce for mixing into shared secret
        val nonce = ByteArray(NONCE_SIZE)
        secureRandom.nextBytes(nonce)

        // Store exchange state
        pendingExchanges[remoteId] = ECDHKeyExchange(
            localKeyPair = keyPair,
            localNonce = nonce,
            remotePublicKey = null,
            remoteNonce = null,
            state = KeyExchangeState.INITIATED
        )

        // Return init message
        return ECDHKeyExchangeInit(
            initiatorId = deviceId,
            publicKey = keyPair.public.encoded,
            nonce = nonce
        )
    }

    /**
     * Respond to key exchange initiated by remote device.
     *
     * Generates own key pair, computes shared secret, derives key.
     *
     * @param init Initiation message from remote device
     * @param keyStore Key store to save derived key
     * @return Response message and derived key, or null on error
     */
    fun respondToKeyExchange(
        init: ECDHKeyExchangeInit,
        keyStore: KeyStore
    ): Pair<ECDHKeyExchangeResponse, ByteArray>? {
        // Generate own EC key pair
        val keyPair = generateECDHKeyPair() ?: return null

        // Generate own nonce
        val nonce = ByteArray(NONCE_SIZE)
        secureRandom.nextBytes(nonce)

        // Parse remote public key
        val remotePublicKey = try {
            val keyFactory = KeyFactory.getInstance("EC")
            keyFactory.generatePublic(
                X509EncodedKeySpec(init.publicKey)
            )
        } catch (e: Exception) {
            return null
        }

        val initId = init.initiatorId ?: return null

        // Store pending exchange
        pendingExchanges[initId] = ECDHKeyExchange(
            localKeyPair = keyPair,
            localNonce = nonce,
            remotePublicKey = remotePublicKey,
            remoteNonce = init.nonce,
            state = KeyExchangeState.RESPONDED,
        )

        // Compute shared secret and derive key
        val sharedSecret = computeSharedSecret(keyPair.private, remotePublicKey)
        if (sharedSecret == null) {
            // Clean up on error
            pendingExchanges.remove(initId)
            return null
        }
        val derivedKey = deriveKey(sharedSecret, init.nonce, nonce)

        // Save key
        keyStore.setDeviceKey(initId, derivedKey)
        keyStore.trustDevice(init.initiatorId)

        // Clean up pending exchange
        pendingExchanges.remove(initId)

        // Return response
        val response = ECDHKeyExchangeResponse(
            responderId = deviceId,
            publicKey = keyPair.public.encoded,
            nonce = nonce
        )

        return Pair(response, derivedKey)
    }

    /**
     * Complete key exchange after receiving response from remote device.
     *
     * @param remoteDeviceId Remote device ID
     * @param response Response message from remote device
     * @param keyStore Key store to save derived key
     * @return Derived key, or null on error
     */
    fun completeKeyExchange(
        remoteDeviceId: String?,
        response: ECDHKeyExchangeResponse,
        keyStore: KeyStore
    ): ByteArray? {
        val exchange = pendingExchanges[remoteDeviceId] ?: return null

        // Parse remote public key
        val remotePublicKey = try {
            val keyFactory = KeyFactory.getInstance("EC")
            keyFactory.generatePublic(
                X509EncodedKeySpec(response.publicKey)
            )
        } catch (e: Exception) {
            // Clean up on error
            pendingExchanges.remove(remoteDeviceId)
            return null
        }

        // Compute shared secret
        val sharedSecret = computeSharedSecret(
            exchange.localKeyPair.private,
            remotePublicKey
        )
        if (sharedSecret == null) {
            // Clean up on error
            pendingExchanges.remove(remoteDeviceId)
            return null
        }

        // Derive key
        val derivedKey = deriveKey(
            sharedSecret,
            exchange.localNonce,
            response.nonce
        )

        // Save key
        keyStore.setDeviceKey(remoteDeviceId, derivedKey)
        keyStore.trustDevice(remoteDeviceId)

        // Clean up pending exchange
        pendingExchanges.remove(remoteDeviceId)

        return derivedKey
    }

    /**
     * Check if key exchange is pending for a device.
     *
     * @param remoteDeviceId Target device ID
     * @return true if exchange is pending
     */
    fun hasPendingExchange(remoteDeviceId: String?): Boolean {
        return pendingExchanges.containsKey(remoteDeviceId)
    }

    /**
     * Cancel pending key exchange.
     *
     * @param remoteDeviceId Target device ID
     */
    fun cancelExchange(remoteDeviceId: String?) {
        pendingExchanges.remove(remoteDeviceId)
    }

    /**
     * Generate EC key pair for ECDH (256-bit).
     *
     * @return Key pair, or null on error
     */
    private fun generateECDHKeyPair(): KeyPair? {
        return try {
            val keyPairGenerator = KeyPairGenerator.getInstance("EC")
            keyPairGenerator.initialize(256)
            keyPairGenerator.generateKeyPair()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Compute ECDH shared secret.
     *
     * @param privateKey Local private key
     * @param publicKey Remote public key
     * @return Shared secret, or null on error
     */
    private fun computeSharedSecret(
        privateKey: PrivateKey,
        publicKey: PublicKey
    ): ByteArray? {
        return try {
            val keyAgreement = KeyAgreement.getInstance("ECDH")
            keyAgreement.init(privateKey)
            keyAgreement.doPhase(publicKey, true)
            keyAgreement.generateSecret()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Derive AES key from shared secret and nonces.
     *
     * Uses HMAC-SHA256 to derive key:
     * AES_KEY = HMAC-SHA256(sharedSecret, nonce1 || nonce2 || "MeshNetwork-DeviceKey")
     *
     * @param sharedSecret ECDH shared secret
     * @param nonce1 Nonce from party 1
     * @param nonce2 Nonce from party 2
     * @return Derived AES-128 key (16 bytes)
     */
    private fun deriveKey(
        sharedSecret: ByteArray,
        nonce1: ByteArray,
        nonce2: ByteArray
    ): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        val secretKey = SecretKeySpec(sharedSecret, "HmacSHA256")
        mac.init(secretKey)

        // Hash nonces and context
        mac.update(nonce1)
        mac.update(nonce2)
        mac.update("MeshNetwork-DeviceKey".toByteArray())

        // Truncate to 16 bytes for AES-128
        return mac.doFinal().copyOf(EncryptionService.KEY_SIZE)
    }

    companion object {
        /** Nonce size used in key exchange messages (12 bytes) */
        const val NONCE_SIZE = 12
    }
}
