/*
 * Keeps per-session elliptic-curve Diffie-Hellman state in a concurrent map keyed by session id,
 * and turns agreed secrets into symmetric keys. A session starts with generateEphemeralKeyPair,
 * whose encoded public key goes to the peer. deriveSessionKey then combines our private key with
 * the peer's X.509-encoded public key and hashes the result with SHA-256, cut to a 16-byte AES-128
 * session key. ratchetSessionKey swaps in a fresh key pair and clears the session key until
 * ratchetWithPeerKey supplies a new peer key, and needsRatchet decides when to do so.
 * deriveMessageKey and symmetricRatchet derive further keys with HMAC-SHA256 without touching the
 * map.
 */
package pro.fenmeto.meshed.security

import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.interfaces.DHPrivateKey
import javax.crypto.spec.SecretKeySpec

/**
 * Perfect Forward Secrecy Manager using ECDH key agreement.
 *
 * Implements ephemeral key ratcheting and per-message key derivation.
 */
class PfsManager(private val deviceId: String?) {

    /**
     * ConcurrentHashMap rejects null keys, so looking up a null session id in the methods below
     * that do not check for null first throws NullPointerException instead of reaching their
     * unknown-session handling.
     */
    private val sessions = ConcurrentHashMap<String, SessionState>()
    /**
     * One shared SecureRandom feeds every key pair generated here.
     */
    private val secureRandom = SecureRandom()

    // Ratcheting configuration
    var ratchetConfig = RatchetConfig()

    /**
     * Thresholds read only by needsRatchet: a message-count period, a time period in milliseconds
     * (3,600,000 by default) and a ratchet-count limit; assigning a new config affects the next
     * call.
     */
    data class RatchetConfig(
        val messagesPerRatchet: Int = 100,
        val timePerRatchet: Long = 60 * 60 * 1000, // 1 hour
        val maxRatchets: Int = 1000
    )

    /**
     * Mutable per-session record whose key fields are replaced in place by the derive and ratchet
     * methods; lastRatchetAt starts equal to createdAt, so the time-based ratchet counts from
     * creation.
     */
    data class SessionState(
        val sessionId: String?,
        var ephemeralKeyPair: KeyPair,
        var peerEphemeralPublicKey: ByteArray? = null,
        var currentSessionKey: ByteArray? = null,
        var ratchetCount: Int = 0,
        val createdAt: Long = System.currentTimeMillis(),
        var lastRatchetAt: Long = createdAt
    )

    /**
     * Generate ephemeral key pair for a new session.
     *
     * @param sessionId Session identifier
     * @return Our ephemeral public key to send to peer, or an empty array if there is no session id
     */
    fun generateEphemeralKeyPair(sessionId: String?): ByteArray {
        // A null id yields an empty array and stores nothing.
        if (sessionId == null) return ByteArray(0)
        val keyPairGenerator = KeyPairGenerator.getInstance("EC")
        // A 256-bit size lets the provider pick the matching curve; the encoded public key is in
        // X.509 SubjectPublicKeyInfo form.
        keyPairGenerator.initialize(256, secureRandom)
        val keyPair = keyPairGenerator.generateKeyPair()

        val state = SessionState(
            sessionId = sessionId,
            ephemeralKeyPair = keyPair
        )
        // Replaces any existing session with the same id, discarding its keys and ratchet count.
        sessions[sessionId] = state

        return keyPair.public.encoded
    }

    /**
     * Derive session key from peer's ephemeral public key.
     *
     * @param sessionId Session identifier
     * @param peerPublicKey Peer's ephemeral public key
     * @return Derived shared secret
     */
    fun deriveSessionKey(sessionId: String?, peerPublicKey: ByteArray): ByteArray {
        // Requires generateEphemeralKeyPair to have run for this id; otherwise
        // IllegalArgumentException.
        val session = sessions[sessionId]
            ?: throw IllegalArgumentException("Unknown session: $sessionId")

        val keyAgreement = KeyAgreement.getInstance("ECDH")
        keyAgreement.init(session.ephemeralKeyPair.private)

        val keyFactory = KeyFactory.getInstance("EC")
        // The peer bytes must be X.509-encoded like those returned by generateEphemeralKeyPair;
        // malformed input makes generatePublic throw InvalidKeySpecException.
        val publicKeySpec = X509EncodedKeySpec(peerPublicKey)
        val peerPublicKeyObject = keyFactory.generatePublic(publicKeySpec)

        // true marks the last phase; two-party ECDH needs only one.
        keyAgreement.doPhase(peerPublicKeyObject, true)
        val sharedSecret = keyAgreement.generateSecret()

        // Derive key using SHA-256
        val digest = MessageDigest.getInstance("SHA-256")
        // Hashing the raw shared secret gives a uniform key, cut to the AES-128 key size.
        val sessionKey = digest.digest(sharedSecret).copyOf(EncryptionService.KEY_SIZE)

        // Store peer key and session key
        session.peerEphemeralPublicKey = peerPublicKey
        // The stored array is the same object returned to the caller, so destroySession's zeroing
        // also blanks the caller's copy.
        session.currentSessionKey = sessionKey

        return sessionKey
    }

    /**
     * Get current session key.
     */
    fun getSessionKey(sessionId: String?): ByteArray? {
        return sessions[sessionId]?.currentSessionKey
    }

    /**
     * Ratchet the session key (generate new ephemeral keys, clear the session key).
     *
     * @param sessionId Session identifier
     * @return New ephemeral public key to send to peer
     */
    fun ratchetSessionKey(sessionId: String?): ByteArray {
        // Unknown ids throw IllegalArgumentException before any key is replaced.
        val session = sessions[sessionId]
            ?: throw IllegalArgumentException("Unknown session: $sessionId")

        // Destroy old key pair
        destroyKeyPair(session.ephemeralKeyPair)

        // Generate new ephemeral key pair
        val keyPairGenerator = KeyPairGenerator.getInstance("EC")
        keyPairGenerator.initialize(256, secureRandom)
        val newKeyPair = keyPairGenerator.generateKeyPair()

        // Only our side changes; peerEphemeralPublicKey keeps the old peer key until
        // ratchetWithPeerKey supplies a new one.
        session.ephemeralKeyPair = newKeyPair
        session.ratchetCount++
        session.lastRatchetAt = System.currentTimeMillis()

        // Clear old session key (will be re-derived after peer ratchets)
        session.currentSessionKey = null

        return newKeyPair.public.encoded
    }

    /**
     * Perform full ratchet with peer.
     *
     * @param sessionId Session identifier
     * @param newPeerPublicKey Peer's new ephemeral public key
     * @return New shared session key
     */
    fun ratchetWithPeerKey(sessionId: String?, newPeerPublicKey: ByteArray): ByteArray {
        // The existence check gives the same exception as deriveSessionKey, and the derivation
        // then uses the key pair installed by the latest ratchetSessionKey.
        sessions[sessionId]
            ?: throw IllegalArgumentException("Unknown session: $sessionId")
        return deriveSessionKey(sessionId, newPeerPublicKey)
    }

    /**
     * Check if session needs ratcheting.
     */
    fun needsRatchet(sessionId: String?, messageCount: Int): Boolean {
        val session = sessionId?.let { sessions[it] } ?: return false

        // With the default 100, counts 100 and 200 return true and 150 does not; a count of 0 also
        // returns true, since 0 % 100 is 0.
        if (messageCount % ratchetConfig.messagesPerRatchet == 0) {
            return true
        }

        // Milliseconds since the last ratchet, or since creation if none has happened yet.
        val timeSinceRatchet = System.currentTimeMillis() - session.lastRatchetAt
        if (timeSinceRatchet >= ratchetConfig.timePerRatchet) {
            return true
        }

        // Once ratchetCount reaches maxRatchets, this returns true on every later call, because
        // nothing here lowers the count.
        if (session.ratchetCount >= ratchetConfig.maxRatchets) {
            return true
        }

        return false
    }

    /**
     * Release a key pair; key material itself is left to the GC.
     */
    private fun destroyKeyPair(keyPair: KeyPair) {
        // Every exception is swallowed, so destroySession always goes on to zero the byte arrays.
        try {
            if (keyPair.private is DHPrivateKey) {
                // Private key bytes can't be zeroed here
            }

            // Suggest GC
            System.gc()
        } catch (e: Exception) {
            // Ignore cleanup errors
        }
    }

    /**
     * Destroy a session and its keys.
     */
    fun destroySession(sessionId: String?) {
        // Unknown or already removed ids return without effect.
        val session = sessions.remove(sessionId) ?: return
        destroyKeyPair(session.ephemeralKeyPair)
        // Zeroes the arrays in place, which also clears any reference a caller got from
        // deriveSessionKey or getSessionKey.
        session.currentSessionKey?.fill(0)
        session.peerEphemeralPublicKey?.fill(0)
    }

    /**
     * Destroy all sessions.
     */
    fun destroyAllSessions() {
        // Copies the keys first, so removal runs over a snapshot and not over the live key view.
        sessions.keys.toList().forEach { destroySession(it) }
    }

    /**
     * Get session state.
     */
    fun getSession(sessionId: String?): SessionState? = sessions[sessionId]

    /**
     * Check if session exists.
     */
    fun hasSession(sessionId: String?): Boolean = sessionId != null && sessions.containsKey(sessionId)

    /**
     * Get all active sessions.
     */
    fun getActiveSessions(): Set<String> = sessions.keys.toSet()

    /**
     * Cleanup expired sessions.
     */
    fun cleanupExpiredSessions(maxAge: Long = 24 * 60 * 60 * 1000L) {
        val now = System.currentTimeMillis()
        // With the default of 86,400,000 ms, a session created 25 hours ago is removed; age counts
        // from createdAt, so ratcheting never extends a session's life.
        val expired = sessions.filter { (_, session) ->
            now - session.createdAt > maxAge
        }

        expired.keys.forEach { destroySession(it) }
    }

    // ========== Symmetric Key Ratcheting ==========

    /**
     * Derive a message key from the session key and the message number.
     *
     * Each message has a unique key derived from the session key.
     */
    fun deriveMessageKey(sessionKey: ByteArray, messageNumber: Int): ByteArray {
        // Stateless: the result is HMAC-SHA256 keyed by sessionKey over the message number, so the
        // same two arguments always give the same 16 bytes; an empty key makes SecretKeySpec throw
        // IllegalArgumentException.
        val mac = Mac.getInstance("HmacSHA256")
        val keySpec = SecretKeySpec(sessionKey, "HmacSHA256")
        mac.init(keySpec)

        val messageNumberBytes = ByteArray(4)
        // Little-endian: 258 (0x0102) becomes bytes 02 01 00 00, and negative numbers keep their
        // two's-complement bytes.
        for (i in 0..3) {
            messageNumberBytes[i] = (messageNumber shr (8 * i)).toByte()
        }

        return mac.doFinal(messageNumberBytes).copyOf(EncryptionService.KEY_SIZE)
    }

    /**
     * Symmetric ratchet: derive next session key.
     */
    fun symmetricRatchet(currentKey: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        val keySpec = SecretKeySpec(currentKey, "HmacSHA256")
        mac.init(keySpec)

        // A fixed label makes the chain deterministic, so applying this n times to one key always
        // gives the same nth key, and a later key does not reveal an earlier one.
        return mac.doFinal("ratchet".toByteArray()).copyOf(EncryptionService.KEY_SIZE)
    }

    /**
     * Get session statistics.
     */
    fun getSessionStats(sessionId: String?): Map<String, Any> {
        // Unknown ids give an empty map; age and timeSinceRatchet are computed in milliseconds at
        // call time.
        val session = sessions[sessionId] ?: return emptyMap()
        return mapOf(
            "sessionId" to (sessionId ?: ""),
            "ratchetCount" to session.ratchetCount,
            "createdAt" to session.createdAt,
            "lastRatchetAt" to session.lastRatchetAt,
            "age" to (System.currentTimeMillis() - session.createdAt),
            "timeSinceRatchet" to (System.currentTimeMillis() - session.lastRatchetAt)
        )
    }
}
