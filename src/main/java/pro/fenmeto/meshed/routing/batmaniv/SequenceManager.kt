/*
 * Keeps the last accepted sequence number for each originator in a concurrent map, so OGM handling
 * can reject repeats. Callers should call isNewerSequence first and call updateSequence only when
 * it accepts, because the update overwrites without comparing. The other methods read, prune or
 * reset that map.
 */
package pro.fenmeto.meshed.routing.batmaniv

import java.util.concurrent.ConcurrentHashMap
import kotlin.UInt
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Manages sequence numbers for BATMAN IV.
 *
 * Tracks the last seen sequence number of each originator.
 * This allows nodes to detect duplicate and old OGM messages.
 */
class SequenceManager {

    /**
     * Current sequence number for each originator.
     *
     * Key: originator ID
     * Value: last seen sequence number
     */
    private val ogmSequences = ConcurrentHashMap<String, UInt>()

    /**
     * Check if received OGM has newer sequence number.
     *
     * @param originator Originator ID
     * @param seqNum Received sequence number
     * @return true if newer (accept), false if duplicate/old (drop)
     */
    fun isNewerSequence(originator: String?, seqNum: UInt): Boolean {
        // An originator with no stored number always counts as new, so the first OGM heard from it
        // is accepted whatever its sequence.
        val lastSeq = originator?.let { ogmSequences[it] } ?: return true // First OGM from this originator
        // How two numbers are ordered is left to the codec, so acceptance here follows its rule
        // exactly.
        return BatmanOgmCodec.isSeqNumNewer(seqNum, lastSeq)
    }

    /**
     * Update sequence number for originator.
     *
     * Called after accepting a new OGM.
     *
     * @param originator Originator ID
     * @param seqNum New sequence number
     */
    fun updateSequence(originator: String?, seqNum: UInt) {
        // A null originator is never stored.
        if (originator == null) return
        // This overwrites unconditionally, so passing an older number would move the stored value
        // backwards and let later stale OGMs be accepted.
        ogmSequences[originator] = seqNum
        MeshLogger.d("BATMAN IV: Updated sequence for $originator: $seqNum")
    }

    /**
     * Get last seen sequence number for originator.
     *
     * @param originator Originator ID
     * @return Sequence number or null if unknown
     */
    fun getLastSequence(originator: String?): UInt? {
        return ogmSequences[originator]
    }

    /**
     * Remove originator from tracking.
     *
     * @param originator Originator ID
     */
    fun removeOriginator(originator: String?) {
        // Once removed, the next OGM from this originator is accepted as if it were the first.
        ogmSequences.remove(originator)
    }

    /**
     * Get total number of tracked originators.
     *
     * @return Count
     */
    fun getOriginatorCount(): Int {
        return ogmSequences.size
    }

    /**
     * Clear all sequence numbers.
     */
    fun clear() {
        ogmSequences.clear()
    }

    /**
     * Get all tracked originators.
     *
     * @return Set of originator IDs
     */
    fun getAllOriginators(): Set<String> {
        // Returns a copy, so later changes to the map do not show up in the caller's set.
        return ogmSequences.keys.toSet()
    }
}
