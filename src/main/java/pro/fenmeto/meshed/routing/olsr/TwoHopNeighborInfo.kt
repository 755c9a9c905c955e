/*
 * Records that nodeId is reachable through the one-hop neighbor viaNeighbor, along with the time
 * the record was created.
 */
package pro.fenmeto.meshed.routing.olsr

/**
 * Information about a 2-hop neighbor.
 */
data class TwoHopNeighborInfo(
    /** 2-hop neighbor node ID */
    val nodeId: String?,
    /** 1-hop neighbor via which this 2-hop neighbor is reachable */
    val viaNeighbor: String?,
    /** Timestamp of last update */
    val lastUpdate: Long = System.currentTimeMillis()
) {
    /**
     * Check if this 2-hop neighbor entry is stale.
     */
    fun isStale(holdTime: Long): Boolean {
        // Stale when more than holdTime ms separate now from lastUpdate. Because lastUpdate is a
        // val, refreshing requires a new instance.
        return System.currentTimeMillis() - lastUpdate > holdTime
    }
}
