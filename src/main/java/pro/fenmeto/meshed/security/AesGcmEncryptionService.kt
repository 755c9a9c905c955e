/*
 * Encrypts a packet's payload with AES in GCM mode and binds the source and destination fields as
 * additional authenticated data. Both directions report every failure as a Result carrying an
 * EncryptionException rather than throwing. Encryption checks the key length, draws a fresh random
 * nonce, feeds source then destination as AAD, and stores the nonce with the clear header fields
 * next to the tagged ciphertext. Decryption replays the same steps using the stored nonce, and it
 * reports a tag mismatch separately from other failures before rebuilding the Packet.
 */
package pro.fenmeto.meshed.security

import java.security.SecureRandom

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.text.Charsets

import pro.fenmeto.meshed.core.Packet

/**
 * AES-128-GCM encryption service implementation.
 * Provides authenticated encryption with associated data (AEAD).
 *
 * Uses AES-128-GCM for:
 * - Confidentiality: AES-128 encryption
 * - Integrity: GCM authentication tag
 */
class AesGcmEncryptionService : EncryptionService {
    /**
     * One SecureRandom instance serves every nonce drawn by this service.
     */
    private val secureRandom = SecureRandom()

    override fun encryptPacket(
        packet: Packet,
        key: ByteArray,
        keyLevel: KeyLevel
    ): Result<EncryptedPacket> {
        // Validate key size (16 bytes for AES-128)
        if (key.size != AES_KEY_SIZE) {
            // Length is checked before any cipher work; for example, a 32-byte key is rejected as
            // InvalidKeySize(32, 16) rather than being used as a larger AES key.
            return Result.failure(
                EncryptionException(
                    EncryptionError.InvalidKeySize(key.size, AES_KEY_SIZE)
                )
            )
        }

        // Any Exception from cipher lookup, initialisation or doFinal becomes EncryptionFailed, so
        // callers only ever inspect the Result.
        return try {
            // Generate random IV for this packet
            val nonce = generateNonce()

            // Serialize packet payload (header will be AAD, payload will be encrypted)
            val plaintext = serializePacketPayload(packet)

            // Initialize cipher
            val secretKey = SecretKeySpec(key, ALGORITHM)
            // A new Cipher is obtained on each call, so separate calls do not share cipher state.
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // With a 128-bit tag, doFinal appends 16 bytes to the ciphertext; for example, a
            // 100-byte payload yields 116 bytes.
            val gcmSpec = GCMParameterSpec(TAG_LENGTH_BITS, nonce)
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec)

            // Add Associated Data (AAD) - unencrypted source and destination
            cipher.updateAAD(packet.source?.toByteArray(Charsets.UTF_8) ?: ByteArray(0))
            // Source and then destination are fed as AAD in this order and encoding, which
            // decryptPacket repeats exactly; a null field contributes no bytes.
            cipher.updateAAD(packet.destination?.toByteArray(Charsets.UTF_8) ?: ByteArray(0))

            // Encrypt payload (includes authentication tag)
            val ciphertext = cipher.doFinal(plaintext)

            // Build encrypted packet
            val encrypted = EncryptedPacket(
                id = packet.id,
                source = packet.source,
                destination = packet.destination,
                ciphertext = ciphertext,
                nonce = nonce,
                keyLevel = keyLevel
            )

            // The nonce travels with the packet because decryption needs the same value to rebuild
            // the GCM parameters.
            Result.success(encrypted)
        } catch (e: Exception) {
            Result.failure(
                EncryptionException(
                    EncryptionError.EncryptionFailed("AES-GCM encryption failed: ${e.message}", e)
                )
            )
        }
    }

    override fun decryptPacket(
        encrypted: EncryptedPacket,
        key: ByteArray
    ): Result<Packet> {
        // Validate key size
        if (key.size != AES_KEY_SIZE) {
            return Result.failure(
                EncryptionException(
                    EncryptionError.InvalidKeySize(key.size, AES_KEY_SIZE)
                )
            )
        }

        return try {
            // Initialize cipher for decryption
            val secretKey = SecretKeySpec(key, ALGORITHM)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The nonce comes from the encrypted packet, so it must be the one generated at
            // encryption time.
            val gcmSpec = GCMParameterSpec(TAG_LENGTH_BITS, encrypted.nonce)
            cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)

            // Add same Associated Data (AAD) as during encryption
            cipher.updateAAD(encrypted.source?.toByteArray(Charsets.UTF_8) ?: ByteArray(0))
            // Because source and destination are authenticated, any change to either field after
            // encryption makes the tag check in doFinal fail.
            cipher.updateAAD(encrypted.destination?.toByteArray(Charsets.UTF_8) ?: ByteArray(0))

            // Decrypt and verify authentication tag
            val plaintext = cipher.doFinal(encrypted.ciphertext)

            // Deserialize packet payload
            val packet = deserializePacketPayload(encrypted, plaintext)

            Result.success(packet)
        } catch (e: AEADBadTagException) {
            // This handles a wrong key or an altered ciphertext, nonce or header. The catch sits
            // before the general one because AEADBadTagException is also an Exception.
            Result.failure(
                EncryptionException(
                    EncryptionError.DecryptionFailed(
                        "Authentication tag mismatch (corrupted data or wrong key)",
                        e
                    )
                )
            )
        } catch (e: Exception) {
            Result.failure(
                EncryptionException(
                    EncryptionError.DecryptionFailed("AES-GCM decryption failed: ${e.message}", e)
                )
            )
        }
    }

    /**
     * Each call fills a new array of the requested size with fresh random bytes; the no-argument
     * call above takes its size from the interface's default.
     */
    override fun generateNonce(size: Int): ByteArray {
        val nonce = ByteArray(size)
        secureRandom.nextBytes(nonce)
        return nonce
    }

    // ========== Internal Helper Methods ==========

    /**
     * Serialize packet payload for encryption.
     * Only the payload is encrypted, header fields are authenticated via AAD.
     */
    private fun serializePacketPayload(packet: Packet): ByteArray {
        // The payload array is returned as it is; no header bytes are encrypted.
        return packet.payload
    }

    /**
     * Deserialize packet from decrypted payload.
     * Reconstructs full packet with unencrypted header fields.
     */
    private fun deserializePacketPayload(
        encrypted: EncryptedPacket,
        plaintext: ByteArray
    ): Packet {
        // The header fields are taken from the encrypted packet, and the AAD check has already
        // tied them to this ciphertext.
        return Packet(
            id = encrypted.id,
            source = encrypted.source,
            destination = encrypted.destination,
            payload = plaintext
        )
    }

    companion object {
        private const val ALGORITHM = "AES"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * The key length must be exactly 16 bytes, so only AES-128 keys are accepted.
         */
        private const val AES_KEY_SIZE = 16 // 128 bits
        private const val TAG_LENGTH_BITS = 128 // 128-bit authentication tag
    }
}
