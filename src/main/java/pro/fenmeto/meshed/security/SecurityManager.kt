/*
 * Gives a mesh node one entry point for its key material. Every call goes to one shared KeyStore,
 * either directly or through the key exchange and rotation helpers, which are handed that same
 * store. Packet encryption, decryption and authentication first fetch the right key bytes from the
 * store and only then pass them to the injected services. A missing key therefore becomes a
 * failure result or false before any service runs, so keys must be set, generated or provisioned
 * before packet operations can succeed.
 */
package pro.fenmeto.meshed.security

import pro.fenmeto.meshed.core.Packet

/**
 * Main security manager that coordinates all security operations
 *
 * Implements:
 * - Key storage and management
 * - Encryption and decryption
 * - Authentication
 * - Key rotation
 * - ECDH key exchange
 * - Provisioning
 *
 * @param deviceId The device ID of this node
 * @param encryptionService Service for packet encryption/decryption
 * @param authenticationService Service for packet authentication
 */
class SecurityManager(
    private val deviceId: String?,
    private val encryptionService: EncryptionService,
    private val authenticationService: AuthenticationService,
    private val keyStore: KeyStore = KeyStore(deviceId),
    private val keyExchange: KeyExchange = KeyExchange(deviceId),
    private val keyRotation: KeyRotation = KeyRotation(deviceId),
    networkKey: ByteArray? = null
) {
    init {
        // A key given to the constructor is stored at once, so NETWORK-level encryption works
        // right away; with null, the store's own initial state is left untouched.
        networkKey?.let { keyStore.setNetworkKey(it) }
    }

    /**
     * Get network key
     */
    fun getNetworkKey(): NetworkKey? = keyStore.getNetworkKey()

    /**
     * Generate network key
     */
    fun generateNetworkKey(): NetworkKey {
        return keyStore.generateNetworkKey()
    }

    /**
     * Set network key
     */
    fun setNetworkKey(key: ByteArray) {
        keyStore.setNetworkKey(key)
    }

    /**
     * Generate application key
     */
    fun generateApplicationKey(appId: String?): ApplicationKey {
        return keyStore.generateApplicationKey(appId)
    }

    /**
     * Set application key
     */
    fun setApplicationKey(appId: String?, key: ByteArray) {
        keyStore.setApplicationKey(appId, key)
    }

    /**
     * Get application key
     */
    fun getApplicationKey(appId: String?): ApplicationKey? {
        return keyStore.getApplicationKey(appId)
    }

    /**
     * Generate device key
     */
    fun generateDeviceKey(targetDeviceId: String?): DeviceKey {
        return keyStore.generateDeviceKey(targetDeviceId)
    }

    /**
     * Set device key
     */
    fun setDeviceKey(targetDeviceId: String?, key: ByteArray) {
        keyStore.setDeviceKey(targetDeviceId, key)
    }

    /**
     * Get device key
     */
    fun getDeviceKey(targetDeviceId: String?): DeviceKey? {
        return keyStore.getDeviceKey(targetDeviceId)
    }

    /**
     * Mark device as trusted
     */
    fun trustDevice(deviceId: String?) {
        keyStore.trustDevice(deviceId)
    }

    /**
     * Remove device from trusted list
     */
    fun untrustDevice(deviceId: String?) {
        keyStore.untrustDevice(deviceId)
    }

    /**
     * Check if device is trusted
     */
    fun isDeviceTrusted(deviceId: String?): Boolean {
        return keyStore.isDeviceTrusted(deviceId)
    }

    /**
     * Encrypt packet with specified key level
     * Resolves the appropriate key from the key store before calling encryption service
     */
    fun encryptPacket(
        packet: Packet,
        keyLevel: KeyLevel = KeyLevel.NETWORK
    ): Result<EncryptedPacket> {
        // getOrElse returns from encryptPacket itself when no key is found, so the encryption
        // service is never called without key bytes; the destination only matters for the DEVICE
        // level.
        val key = resolveKey(keyLevel, packet.destination)
            .getOrElse { return Result.failure(it) }
        return encryptionService.encryptPacket(packet, key, keyLevel)
    }

    /**
     * Decrypt packet using appropriate key from key store
     * Resolves the appropriate key based on the packet's key level
     */
    fun decryptPacket(encrypted: EncryptedPacket): Result<Packet> {
        // The key level comes from the encrypted packet, so the receiver must hold a matching key
        // under the same level the sender used; a DEVICE key is the one shared with the sender.
        val key = resolveKey(encrypted.keyLevel, encrypted.source)
            .getOrElse { return Result.failure(it) }
        return encryptionService.decryptPacket(encrypted, key)
    }

    /**
     * Resolve encryption key for the specified key level
     */
    private fun resolveKey(keyLevel: KeyLevel, nodeId: String?): Result<ByteArray> {
        // The when has no else branch, so a new KeyLevel member will not compile until it gets a
        // branch here. The APPLICATION level takes whatever getFirstApplicationKey returns, with
        // no app id taken from the packet.
        val key = when (keyLevel) {
            KeyLevel.NETWORK -> keyStore.getNetworkKey()?.bytes
            KeyLevel.APPLICATION -> keyStore.getFirstApplicationKey()?.bytes
            KeyLevel.DEVICE -> keyStore.getDeviceKey(nodeId)?.bytes
        }
        return if (key != null) {
            Result.success(key)
        } else {
            // For example, DEVICE level with no stored key for the destination (null included)
            // gives a failure wrapping MissingKey(DEVICE).
            Result.failure(EncryptionException(EncryptionError.MissingKey(keyLevel)))
        }
    }

    /**
     * Authenticate packet
     * Resolves the network key from the key store before calling authentication service
     */
    fun authenticatePacket(packet: Packet): Result<ByteArray> {
        // Authentication always uses the network key, whatever level the packet was encrypted
        // with.
        val key = keyStore.getNetworkKey()?.bytes
            ?: return Result.failure(AuthenticationException(AuthenticationError.MissingKey))
        return authenticationService.authenticatePacket(packet, key)
    }

    /**
     * Verify packet authentication
     * Resolves the network key from the key store before calling authentication service
     */
    fun verifyPacketAuth(packet: Packet, authTag: ByteArray): Boolean {
        // With no network key this returns false, the same answer a bad tag gets, so callers
        // cannot tell the two apart.
        val key = keyStore.getNetworkKey()?.bytes ?: return false
        return authenticationService.verifyPacketAuth(packet, authTag, key)
    }

    /**
     * Generate provisioning data for new node
     */
    fun generateProvisioning(): ProvisioningData {
        return keyStore.generateProvisioning()
    }

    /**
     * Apply provisioning data
     */
    fun applyProvisioning(data: ProvisioningData) {
        keyStore.applyProvisioning(data)
    }

    /**
     * Initiate key exchange with remote device
     */
    fun initiateKeyExchange(remoteDeviceId: String?): ECDHKeyExchangeInit? {
        return keyExchange.initiateKeyExchange(remoteDeviceId)
    }

    /**
     * Respond to key exchange
     */
    fun respondToKeyExchange(init: ECDHKeyExchangeInit): ECDHKeyExchangeResponse? {
        // keyStore is passed along to the exchange; only the first element of the returned pair is
        // handed back, and null passes through unchanged.
        return keyExchange.respondToKeyExchange(init, keyStore)?.first
    }

    /**
     * Complete key exchange
     */
    fun completeKeyExchange(
        remoteDeviceId: String?,
        response: ECDHKeyExchangeResponse
    ): Boolean {
        // Only whether the exchange produced a non-null result is reported; the value itself is
        // dropped here.
        return keyExchange.completeKeyExchange(remoteDeviceId, response, keyStore) != null
    }

    /**
     * Set key rotation listener
     */
    fun setKeyRotationListener(listener: (KeyRotationEvent) -> Unit) {
        // The listener is held by the same KeyRotation instance that later rotations and
        // announcements go through.
        keyRotation.setListener(listener)
    }

    /**
     * Initiate key rotation
     */
    fun rotateNetworkKey(): KeyRotationAnnouncement {
        // Rotation works on the shared keyStore, so later packet operations see whatever state it
        // leaves there.
        return keyRotation.rotateNetworkKey(keyStore)
    }

    /**
     * Process key rotation announcement
     */
    fun processKeyRotationAnnouncement(
        announcement: KeyRotationAnnouncement,
        newKey: ByteArray
    ): Boolean {
        // The new key bytes arrive separately from the announcement; the Boolean is whatever
        // processAnnouncement decides.
        return keyRotation.processAnnouncement(announcement, newKey, keyStore)
    }

    companion object {
        /**
         * Key length in bytes, which is 128 bits.
         */
        const val KEY_SIZE = 16
    }

    /**
     * Network key
     */
    @JvmInline
    value class NetworkKey(val bytes: ByteArray)

    /**
     * Application key
     */
    @JvmInline
    value class ApplicationKey(val bytes: ByteArray)

    /**
     * Device key
     */
    @JvmInline
    value class DeviceKey(val bytes: ByteArray)
}
