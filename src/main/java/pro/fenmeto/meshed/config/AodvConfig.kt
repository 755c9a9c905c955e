/*
 * Holds timing and size limits for route discovery as an immutable value, rejecting any zero or
 * negative setting when it is built. Every field defaults to a constant in the companion object,
 * so AodvConfig() with no arguments is valid, and copy() reruns the same checks.
 */
package pro.fenmeto.meshed.config

data class AodvConfig(
    val rreqTimeoutMs: Long = DEFAULT_RREQ_TIMEOUT_MS,
    val maxRreqRetries: Int = DEFAULT_MAX_RREQ_RETRIES,
    val routeTimeoutMs: Long = DEFAULT_ROUTE_TIMEOUT_MS,
    val maxRoutes: Int = DEFAULT_MAX_ROUTES,
    val maxPendingRreqs: Int = DEFAULT_MAX_PENDING_RREQS,
    val seenRreqTimeoutMs: Long = DEFAULT_SEEN_RREQ_TIMEOUT_MS,
) {
    /**
     * Each require throws IllegalArgumentException with its message on the first failing field;
     * there is no upper bound, so maxRoutes = 1 is accepted.
     */
    init {
        require(rreqTimeoutMs > 0) { "rreqTimeoutMs must be positive" }
        require(maxRreqRetries > 0) { "maxRreqRetries must be positive" }
        require(routeTimeoutMs > 0) { "routeTimeoutMs must be positive" }
        require(maxRoutes > 0) { "maxRoutes must be positive" }
        require(maxPendingRreqs > 0) { "maxPendingRreqs must be positive" }
        require(seenRreqTimeoutMs > 0) { "seenRreqTimeoutMs must be positive" }
    }

    companion object {
        const val DEFAULT_RREQ_TIMEOUT_MS = 3000L
        const val DEFAULT_MAX_RREQ_RETRIES = 3
        const val DEFAULT_ROUTE_TIMEOUT_MS = 60000L
        const val DEFAULT_MAX_ROUTES = 100
        const val DEFAULT_MAX_PENDING_RREQS = 20
        const val DEFAULT_SEEN_RREQ_TIMEOUT_MS = 10000L
    }
}
