/*
 * Defines the contract a platform supplies to carry raw byte payloads between bridges, exposing
 * connection state and incoming payloads, each paired with a cluster, as flows.
 */
package pro.fenmeto.meshed.bridge

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Интерфейс для платформо-зависимого транспорта между мостами
 */
interface BridgeTransport {
    val isConnected: StateFlow<Boolean>
    suspend fun connect()
    suspend fun disconnect()
    suspend fun sendToCluster(clusterId: ClusterId, data: ByteArray)
    suspend fun broadcast(data: ByteArray)
    val receivedPackets: SharedFlow<Pair<ClusterId, ByteArray>>
}
