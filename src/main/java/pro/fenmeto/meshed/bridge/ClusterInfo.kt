package pro.fenmeto.meshed.bridge

/**
 * Информация о кластере, доступная через мост
 */
data class ClusterInfo(
    val clusterId: ClusterId,
    val bridgeNodeId: String?,
    val reachableNodes: Set<String>,
    val lastSeen: Long = System.currentTimeMillis()
)
