/*
 * Keeps a concurrent table of advertised links built from received TC messages, one entry per
 * originator–selector pair, and answers lookups over it. processTc drops any message whose
 * sequence number is not newer than the last one accepted from that originator. Otherwise it
 * replaces all of that originator's entries with the new selector list. cleanup expires entries
 * older than the hold time, and clear resets both the table and the sequence record.
 */
package pro.fenmeto.meshed.routing.olsr

import java.util.concurrent.ConcurrentHashMap

import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Manages topology information from TC (Topology Control) messages.
 *
 * Stores which nodes advertised which MPR selectors,
 * providing global topology knowledge beyond 2-hop local view.
 */
class TopologyManager(
    private val topologyHoldTime: Long,
) {
    /** Topology table keyed by "lastNode:destination" */
    private val topologyTable = ConcurrentHashMap<String, TopologyEntry>()

    /** Last seen TC sequence per originator */
    private val tcSequences = ConcurrentHashMap<String, Int>()

    /**
     * Process a received TC message.
     *
     * @return true if topology was updated, false if message was ignored
     */
    fun processTc(
        tc: TcMessage,
        sender: String?,
    ): Boolean {
        // Check if we've already processed this or newer TC
        val lastSeq = tc.originator?.let { tcSequences[it] } ?: -1
        // With no earlier record, lastSeq is -1, so any non-negative seqNum passes. After seq 7
        // has been accepted, a repeated 7 or an older 5 is ignored.
        if (tc.seqNum <= lastSeq) {
            MeshLogger.d("OLSR: Ignoring old TC from ${tc.originator} (seq=${tc.seqNum} <= $lastSeq)")
            return false
        }

        // A TC without an originator is never stored or recorded; its sequence check above
        // compared against -1.
        val orig = tc.originator ?: return false
        MeshLogger.d("OLSR: Processing TC from $orig (seq=${tc.seqNum}, ${tc.mprSelectors.size} selectors)")
        // Recording the sequence before the table is rewritten means later copies of this same TC
        // fail the check above.
        tcSequences[orig] = tc.seqNum

        // Remove old entries from this originator
        topologyTable.entries.removeIf { it.value.lastNode == orig }

        // Add new topology entries
        val now = System.currentTimeMillis()
        // Entries from this originator were removed first, so selectors missing from the new list
        // disappear. All new entries share one timestamp and the message's seqNum.
        for (selector in tc.mprSelectors) {
            val key = "${tc.originator}:$selector"
            topologyTable[key] =
                TopologyEntry(
                    lastNode = tc.originator,
                    destination = selector,
                    seqNum = tc.seqNum,
                    timestamp = now,
                )

            MeshLogger.d("OLSR: Topology entry: ${tc.originator} \u2192 $selector")
        }

        // Returns true even for an empty selector list, which then only clears that originator's
        // entries.
        return true
    }

    /**
     * Get the complete topology table (for dumps/debugging).
     */
    fun getTopologyTable(): Map<String, TopologyEntry> = topologyTable.toMap()

    /**
     * Get all destinations advertised by a specific node.
     */
    fun getDestinationsVia(lastHop: String?): Set<String> {
        // A null hop matches nothing, so it returns an empty set without scanning the table.
        if (lastHop == null) return emptySet()
        return topologyTable.values
            .filter { it.lastNode == lastHop }
            .mapNotNull { it.destination }
            .toSet()
    }

    /**
     * Get the last hop that can reach a destination.
     * Used for multi-hop routing decisions.
     */
    fun getLastHop(destination: String?): String? = topologyTable.values.find { it.destination == destination }?.lastNode

    /**
     * Clean up stale topology entries.
     *
     * @return 1 if any entry was removed, 0 otherwise
     */
    fun cleanup(): Int {
        // removeIf tests every entry and only reports whether any was removed. The result is
        // therefore 1 or 0, not a count: three stale entries still return 1.
        val removed =
            topologyTable.entries.removeIf { (_, entry) ->
                val stale = entry.isStale(topologyHoldTime)
                if (stale) {
                    MeshLogger.d("OLSR: Removed stale topology entry ${entry.lastNode} \u2192 ${entry.destination}")
                }
                stale
            }

        return if (removed) 1 else 0
    }

    /**
     * Clear all topology state.
     */
    fun clear() {
        topologyTable.clear()
        // Clearing the sequences as well lets a previously seen originator be accepted again
        // starting from any sequence number.
        tcSequences.clear()
    }

    /**
     * Callers must pass this hold time explicitly; the constructor does not apply it by itself.
     */
    companion object {
        /** Topology hold time (15 seconds). */
        const val DEFAULT_TOPOLOGY_HOLD_TIME_MS = 15000L
    }
}
