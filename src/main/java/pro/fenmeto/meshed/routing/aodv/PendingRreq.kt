package pro.fenmeto.meshed.routing.aodv

/**
 * Pending route request waiting for response.
 */
data class PendingRreq(
    val rreqId: Int,
    val destination: String?,
    val timestamp: Long,
    val retries: Int
)
