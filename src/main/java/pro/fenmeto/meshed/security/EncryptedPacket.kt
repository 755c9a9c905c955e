/*
 * Carries one encrypted payload with its routing IDs, nonce, key level and creation time, and is
 * the value EncryptedPacketCodec converts to and from bytes. Equality and hashing compare the two
 * arrays by content.
 */
package pro.fenmeto.meshed.security

/**
 * Encrypted packet structure for transmission.
 *
 * @property id Packet ID (may be null)
 * @property source Source node ID (may be null)
 * @property destination Destination node ID (may be null)
 * @property ciphertext Encrypted payload
 * @property nonce Nonce for this packet
 * @property keyLevel Encryption level used
 * @property timestamp Timestamp in milliseconds since epoch
 */
data class EncryptedPacket(
    val id: String?,
    val source: String?,
    val destination: String?,
    val ciphertext: ByteArray,
    val nonce: ByteArray,
    val keyLevel: KeyLevel,
    val timestamp: Long = System.currentTimeMillis(),
) {
    /**
     * The timestamp takes part in equality and defaults to the current time, so two packets built
     * from the same fields a millisecond apart are not equal unless the timestamp is passed in.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is EncryptedPacket) return false
        return id == other.id &&
                source == other.source &&
                destination == other.destination &&
                ciphertext.contentEquals(other.ciphertext) &&
                nonce.contentEquals(other.nonce) &&
                keyLevel == other.keyLevel &&
                timestamp == other.timestamp
    }

    /**
     * A null id, source or destination each contributes 0.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (source?.hashCode() ?: 0)
        result = 31 * result + (destination?.hashCode() ?: 0)
        result = 31 * result + ciphertext.contentHashCode()
        result = 31 * result + nonce.contentHashCode()
        result = 31 * result + keyLevel.hashCode()
        result = 31 * result + timestamp.hashCode()
        return result
    }
}
