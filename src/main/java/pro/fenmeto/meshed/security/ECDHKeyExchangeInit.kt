/*
 * Holds the first message an initiator sends in the handshake, carrying its public key bytes and
 * nonce. Equality and hashing are overridden so that both arrays are compared by content rather
 * than by reference.
 */
package pro.fenmeto.meshed.security

/**
 * Message to initiate ECDH key exchange.
 *
 * Sent by initiator to start key exchange process.
 *
 * @property initiatorId Node ID of the initiating node
 * @property publicKey Initiator's ECDH public key
 * @property nonce Initiator's nonce
 */
data class ECDHKeyExchangeInit(
    val initiatorId: String?,
    val publicKey: ByteArray,
    val nonce: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ECDHKeyExchangeInit) return false
        return initiatorId == other.initiatorId &&
                publicKey.contentEquals(other.publicKey) &&
                nonce.contentEquals(other.nonce)
    }

    /**
     * A null initiatorId hashes to 0 through Kotlin's nullable hashCode extension.
     */
    override fun hashCode(): Int {
        var result = initiatorId.hashCode()
        result = 31 * result + publicKey.contentHashCode()
        result = 31 * result + nonce.contentHashCode()
        return result
    }
}
