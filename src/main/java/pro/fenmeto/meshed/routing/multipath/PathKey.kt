package pro.fenmeto.meshed.routing.multipath

/**
 * Unique identifier for a path (destination + next hop combination).
 */
data class PathKey(
    val destination: String?,
    val nextHop: String?
)
