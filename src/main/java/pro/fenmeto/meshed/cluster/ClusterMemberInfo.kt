package pro.fenmeto.meshed.cluster

/**
 * Информация о члене кластера
 */
data class ClusterMemberInfo(
    val memberId: String?,
    val weight: Double,
    val joinedAt: Long,
    val lastSeen: Long,
    val isGateway: Boolean = false,
    val neighborClusters: Set<String> = emptySet()
)
