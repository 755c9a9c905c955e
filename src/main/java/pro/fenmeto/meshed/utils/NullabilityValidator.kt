/*
 * Checks and adjusts packets so that id, source and destination meet what the iOS side requires.
 * validateForIOS and isSafeForIOS apply the same three conditions: the first returns a Result
 * carrying the first failing reason, the second a Boolean. normalizeFromIOS turns empty source or
 * destination into null, so a normalized packet with empty fields still fails both checks.
 */
package pro.fenmeto.meshed.utils

import pro.fenmeto.meshed.core.Packet

/**
 * Lightweight nullability validator for mesh protocol compatibility
 *
 * Provides runtime checks for packet fields that must be present
 * for iOS compatibility.
 */
object NullabilityValidator {

    /**
     * Validate packet for iOS compatibility
     *
     * @param packet The packet to validate
     * @return Result.success(packet) if valid, Result.failure(...) if invalid
     */
    fun validateForIOS(packet: Packet): Result<Packet> {
        // Conditions are tested in order, so a packet with a null id and an empty source reports
        // only the id error.
        return when {
            packet.id == null -> Result.failure(
                IllegalArgumentException("Packet ID cannot be null for iOS compatibility")
            )
            packet.source.isNullOrEmpty() -> Result.failure(
                IllegalArgumentException("Source cannot be null/empty for iOS compatibility")
            )
            packet.destination.isNullOrEmpty() -> Result.failure(
                IllegalArgumentException("Destination cannot be null/empty for iOS compatibility")
            )
            else -> Result.success(packet)
        }
    }

    /**
     * Normalize iOS packet for Android
     *
     * Empty source and destination values are replaced with null;
     * all other fields are kept.
     *
     * @param packet Raw packet from network
     * @return Copy of the packet with empty source/destination set to null
     */
    fun normalizeFromIOS(packet: Packet): Packet {
        // A null field stays null, an empty one becomes null, and a non-empty one is kept
        // unchanged.
        return packet.copy(
            source = packet.source?.takeIf { it.isNotEmpty() },
            destination = packet.destination?.takeIf { it.isNotEmpty() }
        )
    }

    /**
     * Check if packet meets all compatibility requirements
     *
     * @param packet Packet to check
     * @return true if packet is compatible with both platforms
     */
    fun isSafeForIOS(packet: Packet): Boolean {
        // This is true exactly when validateForIOS would return success, so both must change
        // together.
        return packet.id != null &&
            !packet.source.isNullOrEmpty() &&
            !packet.destination.isNullOrEmpty()
    }
}
