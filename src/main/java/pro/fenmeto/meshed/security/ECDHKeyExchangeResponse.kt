/*
 * Holds the responder's reply in the handshake, with its public key bytes and nonce. Equality and
 * hashing are overridden so that both arrays are compared by content rather than by reference.
 */
package pro.fenmeto.meshed.security

/**
 * Response to ECDH key exchange initialization.
 *
 * Sent by responder after receiving ECDHKeyExchangeInit.
 *
 * @property responderId Node ID of the responding node
 * @property publicKey Responder's ECDH public key
 * @property nonce Responder's nonce
 */
data class ECDHKeyExchangeResponse(
    val responderId: String?,
    val publicKey: ByteArray,
    val nonce: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ECDHKeyExchangeResponse) return false
        return responderId == other.responderId &&
                publicKey.contentEquals(other.publicKey) &&
                nonce.contentEquals(other.nonce)
    }

    /**
     * Matches equals: the arrays use content hashes, and a null responderId contributes 0.
     */
    override fun hashCode(): Int {
        var result = responderId.hashCode()
        result = 31 * result + publicKey.contentHashCode()
        result = 31 * result + nonce.contentHashCode()
        return result
    }
}
