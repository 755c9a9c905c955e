package pro.fenmeto.meshed.security

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import java.security.MessageDigest

import pro.fenmeto.meshed.core.Packet

/**
 * HMAC-SHA256 implementation of AuthenticationService.
 *
 * Creates authentication tags by computing HMAC-SHA256 over packet metadata:
 * - Packet ID
 * - Source address (prevents source spoofing)
 * - Destination address (prevents destination redirection)
 * - Payload (prevents payload tampering)
 *
 * The HMAC provides cryptographic authentication that protects against:
 * - Packet forgery and tampering
 * - Address spoofing (via source/destination inclusion)
 *
 * @see AuthenticationService for the interface contract
 */
class HmacAuthenticationService : AuthenticationService {

    override fun authenticatePacket(packet: Packet, key: ByteArray): Result<ByteArray> {
        if (key.size < EncryptionService.KEY_SIZE) {
            return Result.failure(
                AuthenticationException(
                    AuthenticationError.InvalidKeySize(key.size, EncryptionService.KEY_SIZE)
                )
            )
        }

        return try {
            val mac = Mac.getInstance("HmacSHA256")
            val secretKey = SecretKeySpec(key, "HmacSHA256")
            mac.init(secretKey)

            // Update HMAC with packet fields that should be authenticated
            // Order matters for verification, so we use a consistent order
            mac.update((packet.id ?: "").toByteArray(Charsets.UTF_8))
            mac.update((packet.source ?: "").toByteArray(Charsets.UTF_8))
            mac.update((packet.destination ?: "").toByteArray(Charsets.UTF_8))
            mac.update(packet.payload)

            val authTag = mac.doFinal()
            Result.success(authTag)
        } catch (e: Exception) {
            Result.failure(
                AuthenticationException(
                    AuthenticationError.AuthenticationFailed(
                        "HMAC-SHA256 computation failed: ${e.message}",
                        e
                    )
                )
            )
        }
    }

    override fun verifyPacketAuth(packet: Packet, authTag: ByteArray, key: ByteArray): Boolean {
        return try {
            // Compute expected HMAC
            val computed = authenticatePacket(packet, key)
            if (computed.isFailure) {
                return false
            }

            val expectedTag = computed.getOrNull() ?: return false

            // Constant-time comparison to prevent timing attacks
            constantTimeEquals(expectedTag, authTag)
        } catch (e: Exception) {
            // Any exception means authentication failed
            false
        }
    }

    /**
     * Constant-time byte array comparison to prevent timing attacks.
     *
     * Uses XOR and OR operations to ensure comparison takes the same amount
     * of time regardless of how many bytes match.
     *
     * @param a First byte array
     * @param b Second byte array
     * @return true if arrays are equal, false otherwise
     */
    private fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean {
        if (a.size != b.size) {
            return false
        }

        var result = 0
        for (i in a.indices) {
            result = result or (a[i].toInt() xor b[i].toInt())
        }

        return result == 0
    }

    /**
     * Alternative constant-time comparison using MessageDigest.
     */
    private fun constantTimeEqualsAlternative(a: ByteArray, b: ByteArray): Boolean {
        return MessageDigest.isEqual(a, b)
    }
}
