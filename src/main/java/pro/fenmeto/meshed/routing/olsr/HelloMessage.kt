package pro.fenmeto.meshed.routing.olsr

/**
 * HELLO message.
 * Broadcast periodically to discover neighbors and exchange link information.
 */
data class HelloMessage(
    val originator: String?,
    val seqNum: Int,
    val willingness: Willingness,
    val neighbors: List<HelloNeighbor>
)
