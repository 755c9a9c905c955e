/*
 * Keeps a per-instance network key version and moves a KeyStore to a new network key in one of two
 * ways. rotateNetworkKey generates a key locally and returns an announcement with its version and
 * truncated hash. processAnnouncement installs a key received elsewhere only when its version is
 * newer and its hash matches the announcement. Each successful path updates the store, sets the
 * version counter, then notifies the single optional listener.
 */
package pro.fenmeto.meshed.security

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Key rotation mechanism for updating the network key.
 *
 * Implements:
 * - Versioned key rotation
 * - Key hash verification
 * - Rotation announcements
 */
class KeyRotation(private val deviceId: String?) {

    companion object {
        private const val KEY_HASH_ALGORITHM = "HmacSHA256"
        /**
         * Number of leading bytes kept from the 32-byte HMAC-SHA256 output.
         */
        private const val KEY_HASH_SIZE = 8

        /**
         * Computes a truncated hash of the key for verification.
         *
         * This hash is used to verify that all nodes have the same key
         * without revealing the key itself.
         *
         * @param key The key to hash
         * @return Truncated hash (KEY_HASH_SIZE bytes)
         */
        fun computeKeyHash(key: ByteArray): ByteArray {
            val mac = Mac.getInstance(KEY_HASH_ALGORITHM)
            // The key being checked is the HMAC key and the fixed string below is the message, so
            // equal keys always give equal hashes. SecretKeySpec rejects an empty key array with
            // IllegalArgumentException.
            mac.init(SecretKeySpec(key, KEY_HASH_ALGORITHM))

            val fullHash = mac.doFinal("MeshNetwork-KeyHash".toByteArray())
            return fullHash.copyOf(KEY_HASH_SIZE)
        }
    }

    private var networkKeyVersion: Long = 0
    private var listener: ((KeyRotationEvent) -> Unit)? = null

    /**
     * Sets a listener for key rotation events.
     *
     * @param listener Callback function for key rotation events
     */
    fun setListener(listener: (KeyRotationEvent) -> Unit) {
        this.listener = listener
    }

    /**
     * Initiates network key rotation.
     *
     * Generates a new network key and creates a rotation announcement.
     *
     * @param keyStore KeyStore to rotate keys in
     * @return Rotation announcement to broadcast
     */
    fun rotateNetworkKey(keyStore: KeyStore): KeyRotationAnnouncement {
        // Read before generating, because generateNetworkKey overwrites the stored key; it is null
        // when no key was ever set, giving a null oldKeyHash.
        val oldKey = keyStore.getNetworkKey()
        val newKey = keyStore.generateNetworkKey()
        // Local rotation always steps by one, so version 3 becomes 4, and the announcement carries
        // that value.
        networkKeyVersion++

        val announcement = KeyRotationAnnouncement(
            version = networkKeyVersion,
            newKeyHash = computeKeyHash(newKey.bytes),
            timestamp = System.currentTimeMillis(),
            originatorId = deviceId
        )

        // Notify local listener
        listener?.invoke(
            KeyRotationEvent(
                type = KeyRotationType.NETWORK,
                oldKeyHash = oldKey?.let { computeKeyHash(it.bytes) },
                newKeyHash = announcement.newKeyHash,
                version = networkKeyVersion
            )
        )

        return announcement
    }

    /**
     * Processes a key rotation announcement from another node.
     *
     * Verifies the announcement and updates local keys if valid.
     *
     * @param announcement Rotation announcement received
     * @param newKey The new key that should match the hash
     * @param keyStore KeyStore to update
     * @return true if rotation was successful
     */
    fun processAnnouncement(
        announcement: KeyRotationAnnouncement,
        newKey: ByteArray,
        keyStore: KeyStore
    ): Boolean {
        // Check version - reject old or duplicate announcements
        if (announcement.version <= networkKeyVersion) {
            // Example: with local version 4, announcements at 4 or below are ignored, while one at
            // 5 or 9 proceeds.
            return false
        }

        // Verify key hash matches
        val computedHash = computeKeyHash(newKey)
        if (!computedHash.contentEquals(announcement.newKeyHash)) {
            return false
        }

        // Apply the new key
        val oldKey = keyStore.getNetworkKey()
        keyStore.setNetworkKey(newKey)
        // The version jumps straight to the announced value, so going from 4 to 9 skips the gap,
        // and later announcements must exceed 9.
        networkKeyVersion = announcement.version

        listener?.invoke(
            KeyRotationEvent(
                type = KeyRotationType.NETWORK,
                oldKeyHash = oldKey?.let { computeKeyHash(it.bytes) },
                newKeyHash = computedHash,
                version = networkKeyVersion
            )
        )

        return true
    }

    /**
     * Gets the current network key version.
     */
    fun getCurrentVersion(): Long = networkKeyVersion
}
