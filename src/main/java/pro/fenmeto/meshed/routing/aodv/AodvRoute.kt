/*
 * Holds one AODV routing table entry, with the data class giving value equality and copy, and a
 * single age check against a caller-supplied timeout.
 */
package pro.fenmeto.meshed.routing.aodv

/**
 * Routing table entry for AODV.
 *
 * @property destination End destination of the route
 * @property nextHop Next hop neighbor for forwarding
 * @property hopCount Number of hops to destination
 * @property destinationSeqNum Destination's sequence number
 * @property timestamp When the route was created
 * @property lifetimeMs Route lifetime in milliseconds
 * @property lastUsed When the route was last used
 */
data class AodvRoute(
    val destination: String?,
    val nextHop: String?,
    val hopCount: Int,
    val destinationSeqNum: Int,
    val timestamp: Long,
    val lifetimeMs: Long,
    var lastUsed: Long
) {
  /**
   * Age counts from timestamp only, with a strict comparison: an entry created 30000 ms ago is
   * still valid at timeout 30000. Neither lastUsed nor lifetimeMs affects the result.
   */
  fun isExpired(timeoutMs: Long): Boolean = System.currentTimeMillis() - timestamp > timeoutMs
}
