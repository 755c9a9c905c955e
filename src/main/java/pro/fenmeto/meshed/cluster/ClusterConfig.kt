package pro.fenmeto.meshed.cluster

/**
 * Конфигурация для кластеризации
 */
data class ClusterConfig(
    val maxClusterSize: Int = 20,
    val minClusterSize: Int = 3,
    val electionTimeout: Long = 5000L,
    val heartbeatInterval: Long = 2000L,
    val helloInterval: Long = 3000L,  // Hello every 3 seconds
    val memberTimeout: Long = 10000L,  // Node declared dead after 10 seconds
    val formationDelay: Long = 5000L,  // Wait 5 seconds before forming cluster
)
