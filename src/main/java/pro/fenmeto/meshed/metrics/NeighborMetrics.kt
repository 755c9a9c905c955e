/*
 * Mutable link state for one neighbor, with lastSeen defaulting to creation time and linkQuality
 * to 100.
 */
package pro.fenmeto.meshed.metrics

data class NeighborMetrics(
    val nodeId: String?,
    var lastSeen: Long = System.currentTimeMillis(),
    var rssi: Int = 0,
    var linkQuality: Int = 100,
)
