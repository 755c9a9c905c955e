/*
 * Records a mesh peer and its last-seen time, which is used to judge staleness.
 */
package pro.fenmeto.meshed.core

/**
 * Represents a node in the mesh network.
 *
 * @property id Unique identifier for the node
 * @property address Address of the node
 * @property lastSeen Timestamp of when the node was last seen (millis)
 */
data class Node(
    val id: String?,
    val address: String?,
    val lastSeen: Long = System.currentTimeMillis()
) {
    /**
     * With the default 60 s timeout, a node seen 61 s ago is stale, while one seen exactly 60 s
     * ago is not.
     */
    fun isStale(timeoutMs: Long = 60_000L): Boolean = System.currentTimeMillis() - lastSeen > timeoutMs

    override fun toString(): String = "Node(id=$id, address=$address)"
}
