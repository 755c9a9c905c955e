package pro.fenmeto.meshed.bridge

import pro.fenmeto.meshed.core.Packet

/**
 * Мостовой пакет для обмена между кластерами
 */
data class BridgePacket(
    val sourceCluster: ClusterId,
    val targetCluster: ClusterId?,
    val originalPacket: Packet
)
