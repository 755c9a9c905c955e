/*
 * Records that lastNode advertised destination in a TC carrying seqNum, stamped with the time the
 * entry was stored.
 */
package pro.fenmeto.meshed.routing.olsr

/**
 * Topology information from a TC message.
 */
data class TopologyEntry(
    /** Last node in the path (advertising node) */
    val lastNode: String?,
    /** Destination node (MPR selector) */
    val destination: String?,
    /** Sequence number of TC message */
    var seqNum: Int,
    /** Timestamp of last update */
    var timestamp: Long = System.currentTimeMillis()
) {
    /**
     * Check if this topology entry is stale.
     */
    fun isStale(holdTime: Long): Boolean {
        // An entry is stale only when strictly more than holdTime ms have passed. For example, an
        // entry stored at t=1000 with holdTime 15000 is stale from t=16001.
        return System.currentTimeMillis() - timestamp > holdTime
    }
}
