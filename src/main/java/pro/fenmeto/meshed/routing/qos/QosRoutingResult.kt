package pro.fenmeto.meshed.routing.qos

/**
 * Result of QoS-aware routing decision
 */
data class QosRoutingResult(
    val decision: QosDecision,
    val nextHop: String? = null,
    val reason: String? = null,
    val selectedPath: QosPathInfo? = null
)
