package pro.fenmeto.meshed.routing.aodv

/**
 * Destination node that has become unreachable, with its sequence number.
 */
data class UnreachableDestination(
    val destination: String?,
    val sequenceNum: Int
)
