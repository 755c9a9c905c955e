/*
 * Substitutes a random, expiring pseudonym for the device's real ID in outgoing packets and maps
 * incoming pseudonyms back to real IDs, depending on the privacy level. The privacyLevel setter
 * creates the first pseudonym when leaving STANDARD and drops it when returning. generatePseudonym
 * and rotatePseudonym replace the current pseudonym and record it in pseudonymMapping, which
 * registerPeerPseudonym also fills for peers. anonymizePacket and deanonymizePacket work as a
 * pair: in ANONYMOUS mode the payload gets a four-byte length prefix and random trailing bytes,
 * which removeRandomPadding strips using that prefix.
 */
package pro.fenmeto.meshed.security

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pro.fenmeto.meshed.core.Packet

/**
 * Manages privacy features including pseudonymization and traffic padding.
 *
 * Features:
 * - Device ID pseudonymization (rotating IDs)
 * - Traffic padding (random size obfuscation)
 * - Anonymous mode (padding and randomized TTL on top of pseudonyms)
 *
 * Usage:
 * ```
 * val privacyManager = PrivacyManager(realDeviceId)
 * privacyManager.enableAnonymousMode()
 *
 * // Get current pseudonym
 * val pseudonym = privacyManager.currentPseudonym
 *
 * // Rotate pseudonym
 * privacyManager.rotatePseudonym()
 * ```
 */
class PrivacyManager(
    private val realDeviceId: String?,
    privacyLevel: PrivacyLevel = PrivacyLevel.STANDARD,
) {
    /**
     * Privacy levels.
     */
    enum class PrivacyLevel {
        /** Standard mode - uses real device IDs */
        STANDARD,

        /** Pseudonymous mode - uses rotating pseudonyms */
        PSEUDONYMOUS,

        /** Anonymous mode - maximum privacy, random IDs */
        ANONYMOUS,
    }

    /** Current privacy level */
    var privacyLevel: PrivacyLevel = privacyLevel
        set(newLevel) {
            // The old level is captured before assignment so the checks below can tell which
            // transition happened; PSEUDONYMOUS to ANONYMOUS, or setting the same level again,
            // triggers neither branch and keeps the existing pseudonym.
            val oldLevel = field
            field = newLevel

            // Generate a pseudonym when leaving standard mode
            if (newLevel in
                listOf(PrivacyLevel.PSEUDONYMOUS, PrivacyLevel.ANONYMOUS) &&
                oldLevel == PrivacyLevel.STANDARD
            ) {
                // Going from STANDARD to either private level sets _currentPseudonym at once, so
                // getEffectiveDeviceId does not fall back to the real ID.
                generatePseudonym()
            }

            // Clear pseudonyms when returning to standard
            if (newLevel == PrivacyLevel.STANDARD &&
                oldLevel in listOf(PrivacyLevel.PSEUDONYMOUS, PrivacyLevel.ANONYMOUS)
            ) {
                // Only the current pseudonym is cleared; entries in pseudonymMapping and
                // peerPseudonyms stay and still resolve.
                _currentPseudonym = null
            }
        }

    /**
     * Current pseudonym information.
     */
    data class Pseudonym(
        val id: String?,
        val createdAt: Long = System.currentTimeMillis(),
        val expiresAt: Long = createdAt + DEFAULT_PSEUDONYM_LIFETIME,
        val generation: Int = 0,
    ) {
        /**
         * 3600_000 ms is 60 × 60 × 1000; it is both the default expiresAt offset and the default
         * lifetimeMs for generatePseudonym and rotatePseudonym.
         */
        companion object {
            /** Default pseudonym lifetime: 1 hour */
            const val DEFAULT_PSEUDONYM_LIFETIME = 3600_000L
        }

        /**
         * Check if pseudonym has expired.
         */
        fun isExpired(): Boolean = System.currentTimeMillis() > expiresAt
    }

    // Current active pseudonym
    private var _currentPseudonym: Pseudonym? = null
    /**
     * Null in STANDARD mode, after clearAllMappings, or before any pseudonym has been generated.
     */
    val currentPseudonym: Pseudonym? get() = _currentPseudonym

    // Mapping of pseudonyms to real IDs
    private val pseudonymMapping = ConcurrentHashMap<String, String>()

    // Mapping of peer IDs to their current pseudonyms
    private val peerPseudonyms = ConcurrentHashMap<String, Pseudonym>()

    // Secure random for pseudonym generation
    private val secureRandom = SecureRandom()

    // Generation counter for pseudonyms
    private var pseudonymGeneration = 0

    /**
     * The constructor parameter sets the backing field directly, so the setter never runs during
     * construction; this block repeats its "leaving STANDARD" case after the maps and secureRandom
     * above are initialized.
     */
    init {
        // Generate initial pseudonym if not standard
        if (privacyLevel in listOf(PrivacyLevel.PSEUDONYMOUS, PrivacyLevel.ANONYMOUS)) {
            generatePseudonym()
        }
    }

    /**
     * Generate a new pseudonym.
     *
     * @param lifetimeMs Lifetime of pseudonym in milliseconds
     * @return Generated pseudonym
     */
    fun generatePseudonym(lifetimeMs: Long = Pseudonym.DEFAULT_PSEUDONYM_LIFETIME): Pseudonym {
        // Generate random pseudonym ID
        val randomBytes = ByteArray(16)
        secureRandom.nextBytes(randomBytes)
        // Each of the 16 random bytes is formatted as two lowercase hex digits, giving a
        // 32-character suffix.
        val pseudonymId = "pseudo-" + randomBytes.joinToString("") { "%02x".format(it) }

        // createdAt takes its own clock reading inside Pseudonym, so it can differ slightly from
        // the base used here; with lifetimeMs 0 the pseudonym expires once the clock moves past
        // this instant.
        val expiresAt = System.currentTimeMillis() + lifetimeMs
        // Post-increment: the first pseudonym gets generation 0, the next 1, and clearAllMappings
        // resets the count to 0.
        val generation = pseudonymGeneration++

        val pseudonym =
            Pseudonym(
                id = pseudonymId,
                expiresAt = expiresAt,
                generation = generation,
            )

        // The previous pseudonym's mapping is not removed here; only rotatePseudonym schedules
        // that removal.
        _currentPseudonym = pseudonym

        // Store mapping for internal use
        pseudonymMapping[pseudonymId] = realDeviceId ?: ""

        return pseudonym
    }

    /**
     * Rotate to a new pseudonym.
     *
     * @param lifetimeMs Lifetime of new pseudonym
     * @return New pseudonym
     */
    fun rotatePseudonym(lifetimeMs: Long = Pseudonym.DEFAULT_PSEUDONYM_LIFETIME): Pseudonym {
        // Clear old mapping after a grace period
        val oldPseudonym = _currentPseudonym
        // The old pseudonym is captured before generatePseudonym overwrites it, and removal is
        // scheduled only if one existed.
        if (oldPseudonym != null) {
            // Keep old mapping for a while before removing it
            GlobalScope.launch {
                // 300_000 ms is 5 × 60 × 1000; during this window, packets still carrying the old
                // pseudonym resolve to the real ID.
                delay(300_000) // 5 minutes
                pseudonymMapping.remove(oldPseudonym.id)
            }
        }

        // Rotation is therefore generatePseudonym plus the delayed cleanup of the old mapping.
        return generatePseudonym(lifetimeMs)
    }

    /**
     * Get effective device ID based on privacy level.
     *
     * @return Device ID to use for communication
     */
    fun getEffectiveDeviceId(): String =
        when (privacyLevel) {
            // Returns an empty string when no real ID was supplied, so callers always get a
            // non-null value.
            PrivacyLevel.STANDARD -> realDeviceId ?: ""
            // Creates a pseudonym when none is set, e.g. after clearAllMappings while still at a
            // private level.
            PrivacyLevel.PSEUDONYMOUS, PrivacyLevel.ANONYMOUS ->
                (_currentPseudonym ?: generatePseudonym()).id ?: ""
        }

    /**
     * Resolve a pseudonym to a real device ID.
     *
     * @param pseudonymId Pseudonym identifier
     * @return Real device ID, or null if not found
     */
    fun resolvePseudonym(pseudonymId: String?): String? = pseudonymId?.let { pseudonymMapping[it] }

    /**
     * Register a peer's pseudonym.
     *
     * @param realPeerId Real peer device ID
     * @param pseudonym Peer's pseudonym
     */
    fun registerPeerPseudonym(
        realPeerId: String?,
        pseudonym: Pseudonym,
    ) {
        // A null real ID stores nothing in either map.
        if (realPeerId == null) return
        peerPseudonyms[realPeerId] = pseudonym
        // The reverse entry lets deanonymizePacket restore realPeerId as the source of this peer's
        // packets.
        pseudonymMapping[pseudonym.id ?: ""] = realPeerId
    }

    /**
     * Get a peer's current pseudonym.
     *
     * @param realPeerId Real peer device ID
     * @return Peer's current pseudonym, or null if not known
     */
    fun getPeerPseudonym(realPeerId: String?): Pseudonym? = realPeerId?.let { peerPseudonyms[it] }

    /**
     * Anonymize a packet before transmission.
     *
     * @param packet Original packet
     * @return Anonymized packet
     */
    fun anonymizePacket(packet: Packet): Packet =
        when (privacyLevel) {
            // The same instance is returned, unchanged.
            PrivacyLevel.STANDARD -> packet

            // Only the source changes; payload and ttl pass through, so the receiver strips no
            // padding at this level.
            PrivacyLevel.PSEUDONYMOUS ->
                packet.copy(
                    source = getEffectiveDeviceId(),
                )

            // TTL example: ttl 10 becomes a value from 8 to 12; ttl 1 gives -1..3, coerced into
            // 1..3; ttl 64 gives 62..66, coerced into 62..64.
            PrivacyLevel.ANONYMOUS ->
                packet.copy(
                    source = getEffectiveDeviceId(),
                    // Add padding to payload
                    payload = addRandomPadding(packet.payload),
                    // Randomize TTL slightly
                    ttl = (packet.ttl - 2..packet.ttl + 2).random().coerceIn(1, 64),
                )
        }

    /**
     * De-anonymize a received packet.
     *
     * @param packet Anonymized packet
     * @return Packet with real IDs
     */
    fun deanonymizePacket(packet: Packet): Packet {
        // The receiver's own level decides whether padding is stripped, so both ends need the same
        // level for payloads to round-trip.
        if (privacyLevel == PrivacyLevel.STANDARD) {
            return packet
        }

        // Resolve source pseudonym
        val realSource = resolvePseudonym(packet.source) ?: packet.source

        // Remove padding if present
        val originalPayload =
            if (privacyLevel == PrivacyLevel.ANONYMOUS) {
                // Payloads that fail the header checks in removeRandomPadding come back unchanged.
                removeRandomPadding(packet.payload)
            } else {
                packet.payload
            }

        // All other fields, including ttl, are kept as received.
        return packet.copy(
            source = realSource,
            payload = originalPayload,
        )
    }

    /**
     * Add random padding to payload.
     *
     * Format: [4 bytes original length][original data][random padding]
     *
     * @param data Original data
     * @return Padded data
     */
    private fun addRandomPadding(data: ByteArray): ByteArray {
        // Adds 0 to 127 extra bytes, so a 10-byte payload grows to between 14 and 141 bytes.
        val paddingSize = Random.nextInt(0, 128)
        val padding = ByteArray(paddingSize)
        secureRandom.nextBytes(padding)

        val result = ByteArray(4 + data.size + paddingSize)

        // Write original length
        result[0] = (data.size shr 24).toByte()
        // The length is stored big-endian; for size 300 (0x12C) the header bytes are 0, 0, 1, 44,
        // and toByte keeps only the low eight bits of each shift.
        result[1] = (data.size shr 16).toByte()
        result[2] = (data.size shr 8).toByte()
        result[3] = data.size.toByte()

        // Copy original data
        data.copyInto(result, 4)

        // Copy padding
        padding.copyInto(result, 4 + data.size)

        return result
    }

    /**
     * Remove random padding from payload.
     *
     * @param paddedData Data with padding
     * @return Original data
     */
    private fun removeRandomPadding(paddedData: ByteArray): ByteArray {
        // An array too short to hold a header is returned as is.
        if (paddedData.size < 4) return paddedData

        // Read original length
        val originalLength =
            ((paddedData[0].toInt() and 0xFF) shl 24) or
                ((paddedData[1].toInt() and 0xFF) shl 16) or
                ((paddedData[2].toInt() and 0xFF) shl 8) or
                (paddedData[3].toInt() and 0xFF)

        // A first byte of 0x80 or more shifts into the sign bit and gives a negative length. For
        // header 0, 0, 1, 44 on a 200-byte array, 300 exceeds the 196 bytes after the header. Both
        // cases return the input unchanged.
        if (originalLength < 0 || originalLength > paddedData.size - 4) {
            // Invalid length, return as-is
            return paddedData
        }

        // Extract original data
        val result = ByteArray(originalLength)
        // Copies bytes 4 until 4 + originalLength and drops the trailing padding; a length of 0
        // yields an empty array.
        paddedData.copyInto(result, 0, 4, 4 + originalLength)

        return result
    }

    /**
     * Enable anonymous mode.
     */
    fun enableAnonymousMode() {
        // Going through the setter generates a pseudonym when coming from STANDARD.
        privacyLevel = PrivacyLevel.ANONYMOUS
    }

    /**
     * Disable privacy features (return to standard mode).
     */
    fun disablePrivacy() {
        // Through the setter this clears the current pseudonym but keeps both maps.
        privacyLevel = PrivacyLevel.STANDARD
    }

    /**
     * Check if pseudonym rotation is needed.
     *
     * @return true if current pseudonym has expired
     */
    fun needsPseudonymRotation(): Boolean = _currentPseudonym?.isExpired() ?: false

    /**
     * Generate a deterministic pseudonym for a given time window.
     *
     * @param secret Shared secret for deterministic generation
     * @param timestamp Timestamp to use for generation
     * @return Deterministic pseudonym ID
     */
    fun generateDeterministicPseudonym(
        secret: ByteArray,
        timestamp: Long,
    ): String {
        // The same secret, device ID and timestamp always give the same ID; nothing here stores
        // the result or changes _currentPseudonym.
        val digest = MessageDigest.getInstance("SHA-256")

        // Combine secret, device ID and timestamp
        digest.update(secret)
        digest.update((realDeviceId ?: "").toByteArray())
        // The timestamp is fed in little-endian, low byte first. The exact value is hashed, so
        // callers who want one ID per time window must pass the same timestamp throughout that
        // window.
        digest.update(
            ByteArray(8) { i ->
                (timestamp shr (8 * i)).toByte()
            },
        )

        val hash = digest.digest()
        // The first 16 of the 32 digest bytes become 32 hex digits, the same shape
        // generatePseudonym produces.
        return "pseudo-" + hash.take(16).joinToString("") { "%02x".format(it) }
    }

    /**
     * Clear all pseudonym mappings.
     * Use with caution - breaks resolution of active communications.
     */
    fun clearAllMappings() {
        pseudonymMapping.clear()
        peerPseudonyms.clear()
        _currentPseudonym = null
        // After this, resolvePseudonym returns null for every earlier pseudonym, and the next
        // generated pseudonym gets generation 0.
        pseudonymGeneration = 0
    }
}
