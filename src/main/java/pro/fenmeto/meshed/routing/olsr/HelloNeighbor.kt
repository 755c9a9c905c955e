package pro.fenmeto.meshed.routing.olsr

/**
 * Neighbor information in HELLO message.
 */
data class HelloNeighbor(
    val nodeId: String?,
    val linkStatus: LinkStatus,
    val isMpr: Boolean
)
