/*
 * Splits a packet's copy budget by halving: the giver hands on half rounded down and keeps the
 * rest, and a count of one or less means the packet waits. createSprayedPacket applies that split
 * to a stored packet and returns a copy stamped with the given count. It also counts how often it
 * sprayed and how often it found a packet waiting. The caller writes copiesToKeep back to its own
 * store, since this class keeps no per-packet state.
 */
package pro.fenmeto.meshed.routing.sprayandwait

import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Manages copy distribution for Spray phase
 * Uses binary splitting strategy: give half, keep half
 */
class SprayManager(
    private val maxCopies: Int = DEFAULT_MAX_COPIES,
) {
    companion object {
        const val DEFAULT_MAX_COPIES = 8
    }

    /**
     * These count calls, not distinct packets: the same packet found waiting three times adds
     * three to waitPackets.
     */
    private var sprayedPackets = 0
    private var waitPackets = 0

    /**
     * Calculate number of copies to give to a neighbor and keep for ourselves
     *
     * @param currentCopies Current number of copies we have
     * @return CopySplit with copies to give and copies to keep
     */
    fun calculateCopySplit(currentCopies: Int): CopySplit {
        // Binary split strategy
        if (currentCopies <= 1) {
            // Wait phase - keep the single copy, don't give any
            return CopySplit(
                copiesToGive = 0,
                copiesToKeep = currentCopies,
                isWaitPhase = true,
            )
        }

        // Spray phase - split in half
        val copiesToGive = currentCopies / 2
        // Keeping the larger half means odd counts favor the holder: 7 gives 3 and keeps 4, while
        // 2 gives 1 and keeps 1, and that split is flagged isWaitPhase.
        val copiesToKeep = currentCopies - copiesToGive

        return CopySplit(
            copiesToGive = copiesToGive,
            copiesToKeep = copiesToKeep,
            isWaitPhase = (copiesToKeep <= 1),
        )
    }

    /**
     * Create a new packet copy for spraying
     *
     * @param stored The stored packet to spray
     * @return SprayResult with packet to send and updated copy count
     */
    fun createSprayedPacket(stored: StoredPacket): SprayResult? {
        val split = calculateCopySplit(stored.copies)

        // This is true only when the count is one or less, including zero or negative counts,
        // which calculateCopySplit keeps unchanged.
        if (split.copiesToGive <= 0) {
            MeshLogger.d("SprayAndWait: Packet ${stored.packet.id} in WAIT phase (copies=${stored.copies})")
            waitPackets++
            return null
        }

        // Create packet copy (Packet has no spray field; the given count travels in the result)
        val sprayedPacket =
            stored.packet.copy()

        // This increments once per spray, however many copies are given.
        sprayedPackets++

        MeshLogger.d("SprayAndWait: Spraying ${split.copiesToGive} copies of ${stored.packet.id}, keeping ${split.copiesToKeep}")

        return SprayResult(
            packet = sprayedPacket,
            copiesToGive = split.copiesToGive,
            copiesToKeep = split.copiesToKeep,
            isWaitPhase = split.isWaitPhase,
        )
    }

    /**
     * Check if we're in spray phase for a packet
     */
    fun isSprayPhase(copies: Int): Boolean = copies > 1

    /**
     * Check if we're in wait phase for a packet
     */
    fun isWaitPhase(copies: Int): Boolean = copies == 1

    /**
     * Get statistics
     */
    fun getStatistics(): SprayStatistics =
        SprayStatistics(
            sprayedPackets = sprayedPackets,
            waitPackets = waitPackets,
        )

    /**
     * Reset statistics
     */
    fun resetStatistics() {
        // Only the counters are reset; nothing about individual packets is held here.
        sprayedPackets = 0
        waitPackets = 0
    }
}
