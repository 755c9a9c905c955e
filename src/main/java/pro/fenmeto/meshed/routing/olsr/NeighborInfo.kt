/*
 * Records one direct neighbor's link state, willingness, MPR flag and last HELLO time, and judges
 * staleness from that time.
 */
package pro.fenmeto.meshed.routing.olsr

/**
 * Information about a 1-hop neighbor
 */
data class NeighborInfo(
    val nodeId: String?,
    var linkStatus: LinkStatus,
    var willingness: Willingness = Willingness.DEFAULT,
    var lastHello: Long = System.currentTimeMillis(),
    var isSymmetric: Boolean = false,
    var isMpr: Boolean = false
) {
    fun isStale(holdTime: Long): Boolean {
        // Strictly greater: with holdTime 9000, a gap of 9000 ms is still fresh and 9001 ms is
        // stale.
        return System.currentTimeMillis() - lastHello > holdTime
    }
}
