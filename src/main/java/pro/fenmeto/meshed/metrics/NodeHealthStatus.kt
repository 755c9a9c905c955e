/*
 * Records a node's health flag and last-seen time, with a reason defaulting to null.
 */
package pro.fenmeto.meshed.metrics

data class NodeHealthStatus(
    val nodeId: String?,
    val isHealthy: Boolean,
    val lastSeen: Long,
    val unhealthyReason: UnhealthyReason? = null
)
