package pro.fenmeto.meshed.security

import pro.fenmeto.meshed.core.Packet

/**
 * Service for encrypting and decrypting mesh network packets.
 */
interface EncryptionService {
    /**
     * Encrypt a packet's payload for a target node.
     *
     * @param packet The packet to encrypt
     * @param key The AES-128 encryption key (16 bytes)
     * @param keyLevel Encryption level
     * @return Encrypted packet
     */
    fun encryptPacket(packet: Packet, key: ByteArray, keyLevel: KeyLevel): Result<EncryptedPacket>

    /**
     * Decrypt a packet's payload.
     *
     * @param encrypted The encrypted packet
     * @param key The AES-128 encryption key (16 bytes)
     * @return Decrypted packet with original payload
     */
    fun decryptPacket(encrypted: EncryptedPacket, key: ByteArray): Result<Packet>

    /**
     * Generate a random nonce.
     *
     * @param size Nonce size in bytes (default: 12)
     * @return Random nonce bytes
     */
    fun generateNonce(size: Int = NONCE_SIZE): ByteArray

    companion object {
        /** Recommended nonce size for AES-GCM (12 bytes) */
        const val NONCE_SIZE = 12

        /** AES-128 key size (16 bytes) */
        const val KEY_SIZE = 16

        /** GCM authentication tag size (16 bytes) */
        const val TAG_SIZE = 16
    }
}
