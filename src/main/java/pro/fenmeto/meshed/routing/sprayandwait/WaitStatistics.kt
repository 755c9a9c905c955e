package pro.fenmeto.meshed.routing.sprayandwait

/**
 * Spray and Wait protocol statistics.
 *
 * Tracks performance metrics for the protocol, including:
 * - Number of active neighbors
 * - Direct deliveries in wait phase
 *
 * @property activeNeighbors Number of currently active neighbors
 * @property directDeliveries Number of packets delivered directly during wait phase
 */
data class WaitStatistics(
    val activeNeighbors: Int,
    val directDeliveries: Int
)
