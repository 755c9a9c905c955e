/*
 * Plain value holding a nullable node ID, an integer metric and a timestamp.
 */
package pro.fenmeto.meshed.routing.sprayandwait

data class NeighborInfo(
    val nodeId: String?,
    val metric: Int,
    val timestamp: Long
)
