/*
 * Bundles the multipath routing limits and the path selection strategy into an immutable value,
 * whose init block rejects a non-positive path count or timeout.
 */
package pro.fenmeto.meshed.config

/**
 * Multipath routing configuration.
 */
data class MultipathConfig(
    val maxPaths: Int = DEFAULT_MAX_PATHS,
    val pathSelectionStrategy: PathSelectionStrategy = DEFAULT_PATH_SELECTION_STRATEGY,
    val routeTimeoutMs: Long = DEFAULT_ROUTE_TIMEOUT_MS
) {
    init {
        require(maxPaths > 0) { "maxPaths must be positive" }
        require(routeTimeoutMs > 0) { "routeTimeoutMs must be positive" }
    }

    companion object {
        const val DEFAULT_MAX_PATHS = 3
        /**
         * This is not const because an enum entry is an object rather than a compile-time
         * constant.
         */
        val DEFAULT_PATH_SELECTION_STRATEGY = PathSelectionStrategy.LOAD_BALANCED
        const val DEFAULT_ROUTE_TIMEOUT_MS = 60_000L
    }

    enum class PathSelectionStrategy {
        ROUND_ROBIN,
        LOAD_BALANCED,
        SHORTEST_PATH,
        FASTEST_PATH
    }
}
