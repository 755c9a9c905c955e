package pro.fenmeto.meshed.routing.multipath

/**
 * Load balancing strategy for distributing traffic across multiple paths.
 */
enum class LoadBalanceStrategy {
    /**
     * Use best available path only (highest score)
     */
    BEST_PATH,

    /**
     * Round-robin distribution across all paths
     */
    ROUND_ROBIN,

    /**
     * Weighted random selection based on path scores
     */
    WEIGHTED_RANDOM,

    /**
     * Least-loaded path selection
     */
    LEAST_LOADED,

    /**
     * Latency-based selection (lowest average latency)
     */
    LATENCY_BASED
}
