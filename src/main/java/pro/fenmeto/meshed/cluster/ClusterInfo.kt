package pro.fenmeto.meshed.cluster

/**
 * Информация о кластере
 */
data class ClusterInfo(
    val clusterId: String?,
    val headId: String?,
    val memberCount: Int,
    val createdAt: Long,
    val lastAnnounce: Long
)
