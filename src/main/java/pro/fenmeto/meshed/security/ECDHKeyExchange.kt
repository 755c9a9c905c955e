package pro.fenmeto.meshed.security

import java.security.KeyPair
import java.security.PublicKey

/**
 * State object for ECDH key exchange process.
 *
 * Stores all data needed during the key exchange handshake.
 *
 * @property localKeyPair Local ECDH key pair for this exchange
 * @property localNonce Local nonce
 * @property remotePublicKey Remote peer's public key (received in response)
 * @property remoteNonce Remote peer's nonce (received in response)
 * @property state Current state of the key exchange
 */
data class ECDHKeyExchange(
    val localKeyPair: KeyPair,
    val localNonce: ByteArray,
    val remotePublicKey: PublicKey?,
    val remoteNonce: ByteArray?,
    val state: KeyExchangeState
)
