/*
 * Defines packet authentication apart from encryption: one call derives a tag from a packet and a
 * key, and the other checks a supplied tag. Verification returns a plain Boolean, so a bad key and
 * a bad tag both appear simply as false. Shared constants set the minimum key length and the tag
 * length.
 */
package pro.fenmeto.meshed.security

import pro.fenmeto.meshed.core.Packet

/**
 * Authentication service for message integrity and authenticity.
 * Provides packet authentication separate from encryption.
 *
 * Key Size: Minimum 128 bits (16 bytes)
 * Auth Tag Size: 256 bits (32 bytes)
 */
interface AuthenticationService {
    /**
     * Generate authentication tag for a packet.
     *
     * @param packet Packet to authenticate
     * @param key Authentication key
     * @return Authentication tag or error
     */
    fun authenticatePacket(packet: Packet, key: ByteArray): Result<ByteArray>

    /**
     * Verify authentication tag for a packet.
     *
     * @param packet Packet to verify
     * @param authTag Authentication tag to verify against
     * @param key Authentication key
     * @return true if authentication tag is valid, false otherwise
     */
    fun verifyPacketAuth(packet: Packet, authTag: ByteArray, key: ByteArray): Boolean

    /**
     * KEY_SIZE is documented as a minimum, so longer keys are expected to be allowed; TAG_SIZE
     * fixes tags at 32 bytes.
     */
    companion object {
        /**
         * Minimum key size in bytes (128 bits).
         */
        const val KEY_SIZE = 16

        /**
         * Authentication tag size in bytes (256 bits).
         */
        const val TAG_SIZE = 32
    }
}
