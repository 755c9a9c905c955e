/*
 * Links the local cluster to others through an optional transport: outgoing packets are wrapped
 * with source and target cluster IDs, and incoming frames are unwrapped and re-emitted for the
 * local router. A state flow of known clusters answers which cluster reaches a node. Without a
 * transport, starting, sending and receiving do nothing.
 */
package pro.fenmeto.meshed.bridge

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.utils.PacketSerializer

/**
 * Manages bridging of packets between clusters.
 */
class BridgeManager(
    /**
     * The local cluster ID.
     */
    private val localClusterId: ClusterId,

    /**
     * Transport for inter-cluster communication.
     */
    private val bridgeTransport: BridgeTransport?
) {
    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the scope's other
     * work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Known clusters and their gateway information.
     */
    private val _knownClusters = MutableStateFlow<Map<ClusterId, ClusterInfo>>(emptyMap())
    val knownClusters: StateFlow<Map<ClusterId, ClusterInfo>> = _knownClusters.asStateFlow()

    /**
     * Flow of bridged packets to be processed by the local router.
     */
    private val _bridgedPackets = MutableSharedFlow<BridgePacket>()
    val bridgedPackets: SharedFlow<BridgePacket> = _bridgedPackets.asSharedFlow()

    private var isRunning = false

    private var receiveJob: Job? = null

    suspend fun start() {
        if(bridgeTransport == null) return;
        isRunning = true
        // Connects before collecting so that received frames are read from a live link; with no
        // transport the manager stays stopped.
        bridgeTransport.connect()
        startReceiving()
    }

    suspend fun stop() {
        isRunning = false
        receiveJob?.cancel()
        receiveJob = null
        bridgeTransport?.disconnect()
    }

    /**
     * Route a packet to a remote cluster via the bridge.
     */
    suspend fun routeToRemoteCluster(packet: Packet, targetClusterId: ClusterId) {
        bridgeTransport?.sendToCluster(targetClusterId, serializeBridgePacket(packet, targetClusterId))
    }

    /**
     * Broadcast a packet to all known clusters.
     */
    suspend fun broadcastToAllClusters(packet: Packet) {
        // A null target writes a zero target length, which the receiving side reads back as no
        // target cluster.
        bridgeTransport?.broadcast(serializeBridgePacket(packet, null))
    }

    /**
     * Find the cluster that contains a given node.
     */
    fun findClusterForNode(nodeId: String?): ClusterId? {
        // Returns the first cluster whose reachable nodes include the node, or null when none
        // does.
        return _knownClusters.value.entries.find { (_, info) ->
            nodeId in info.reachableNodes
        }?.key
    }

    /**
     * Update information about a known cluster.
     */
    fun updateClusterInfo(info: ClusterInfo) {
        // Adding the pair replaces any entry with the same cluster ID, and assigning a new map
        // lets collectors of knownClusters see the change.
        _knownClusters.value = _knownClusters.value + (info.clusterId to info)
    }

    private fun startReceiving() {
        if(bridgeTransport==null) return;
        receiveJob = scope.launch {
            bridgeTransport.receivedPackets.collect { (sourceClusterId, data) ->
                val bridgePacket = deserializeBridgePacket(data, sourceClusterId)
                if (bridgePacket != null) {

                        // With no replay or buffer, emit suspends until current subscribers take
                        // the packet, and packets emitted while nobody subscribes are dropped.
                        _bridgedPackets.emit(bridgePacket)

                }
            }
        }
    }

    private fun serializeBridgePacket(packet: Packet, targetCluster: ClusterId?): ByteArray {
        val sourceBytes = localClusterId.value?.toByteArray() ?: ByteArray(0)
        val targetBytes = targetCluster?.value?.toByteArray() ?: ByteArray(0)
        val packetBytes = PacketSerializer.serialize(packet)

        // Layout is a length byte and the source ID, a length byte and the target ID, then the
        // packet; source "A", no target and a 10-byte packet give 13 bytes starting 1, 'A', 0.
        val result = ByteArray(1 + sourceBytes.size + 1 + targetBytes.size + packetBytes.size)
        var offset = 0

        result[offset++] = sourceBytes.size.toByte()
        sourceBytes.copyInto(result, offset)
        offset += sourceBytes.size

        result[offset++] = targetBytes.size.toByte()
        if (targetBytes.isNotEmpty()) {
            targetBytes.copyInto(result, offset)
            offset += targetBytes.size
        }

        packetBytes.copyInto(result, offset)

        return result
    }

    private fun deserializeBridgePacket(data: ByteArray, sourceCluster: ClusterId): BridgePacket? {
        // Three bytes is the smallest frame holding both length bytes and one packet byte.
        if (data.size < 3) return null

        var offset = 0

        val sourceLen = data[offset++].toInt() and 0xFF
        if (offset + sourceLen > data.size) return null
        // The embedded source ID is skipped; the source cluster supplied by the transport is used
        // instead.
        offset += sourceLen
        if (offset >= data.size) return null

        val targetLen = data[offset++].toInt() and 0xFF
        if (offset + targetLen > data.size) return null
        val targetCluster = if (targetLen > 0 && offset + targetLen <= data.size) {
            ClusterId(String(data, offset, targetLen))
        } else null
        offset += targetLen

        val packetData = data.copyOfRange(offset, data.size)
        // Packet bytes that fail to deserialize cause the whole frame to be rejected with null.
        val packet = PacketSerializer.deserializeNullable(packetData) ?: return null

        return BridgePacket(
            sourceCluster = sourceCluster,
            targetCluster = targetCluster,
            originalPacket = packet
        )
    }
}
