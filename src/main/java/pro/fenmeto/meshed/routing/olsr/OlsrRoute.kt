package pro.fenmeto.meshed.routing.olsr

/**
 * A route in the routing table.
 */
data class OlsrRoute(
    val destination: String?,
    val nextHop: String?,
    val hopCount: Int,
    val timestamp: Long = System.currentTimeMillis()
)
