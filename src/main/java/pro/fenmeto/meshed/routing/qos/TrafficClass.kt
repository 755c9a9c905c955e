package pro.fenmeto.meshed.routing.qos

/**
 * Traffic classification for Quality of Service routing.
 *
 * Traffic classes determine packet priority and handling:
 * - Higher priority classes get better treatment
 * - Real-time classes have tighter latency requirements
 * - Background classes are scheduled when resources are available
 */
enum class TrafficClass(
    /**
     * Priority level (higher = more important)
     */
    val priority: Int,

    /**
     * Maximum acceptable latency in milliseconds
     */
    val maxLatencyMs: Long,

    /**
     * Maximum acceptable packet loss rate (0.0 to 1.0)
     */
    val dropThreshold: Double
) {
    /**
     * Real-time traffic: voice, video, emergency
     * Requirements: Very low latency, minimal loss
     */
    REALTIME(
        priority = 4,
        maxLatencyMs = 50,
        dropThreshold = 0.01  // 1% max loss
    ),

    /**
     * Interactive traffic: user-facing, control messages
     * Requirements: Low latency, low loss
     */
    INTERACTIVE(
        priority = 3,
        maxLatencyMs = 200,
        dropThreshold = 0.05  // 5% max loss
    ),

    /**
     * Bulk data transfer: file sync, downloads
     * Requirements: High bandwidth, moderate latency
     */
    BULK(
        priority = 2,
        maxLatencyMs = 1000,
        dropThreshold = 0.10  // 10% max loss
    ),

    /**
     * Background traffic: logs, analytics, updates
     * Requirements: Best effort, can be delayed
     */
    BACKGROUND(
        priority = 1,
        maxLatencyMs = Long.MAX_VALUE,
        dropThreshold = 0.20  // 20% max loss
    ),

    /**
     * Best effort traffic: default class
     * Requirements: No specific guarantees
     */
    BEST_EFFORT(
        priority = 0,
        maxLatencyMs = Long.MAX_VALUE,
        dropThreshold = 0.30  // 30% max loss
    )
}
