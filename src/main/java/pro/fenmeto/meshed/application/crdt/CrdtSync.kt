package pro.fenmeto.meshed.application.crdt

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.routing.Router
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * CRDT Sync - manages synchronization of CRDTs across the mesh network.
 *
 * Features:
 * - Full state sync (send entire CRDT state)
 * - Periodic sync (configurable interval)
 * - On-demand sync
 * - Peer version tracking
 */
class CrdtSync(
    private val registry: CrdtRegistry,
    private val router: Router,
    private val deviceId: String?,
    // Sends bytes to a device ID ("broadcast" for all), e.g. MeshNetwork.sendMessage; used instead of the router where given
    private val onSend: ((ByteArray, String) -> Unit)? = null
) {
    // Sync configuration
    private var syncIntervalMs: Long = 10_000L
    private var enableDeltaSync: Boolean = true

    // Peer version tracking (which version each peer has)
    private val peerVersions = ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>()

    // Sync statistics
    private val stats = SyncStats()

    // Coroutine scope for periodic syncing
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var periodicSyncJob: Job? = null

    /**
     * Start periodic syncing.
     *
     * @param intervalMs Sync interval in milliseconds
     */
    fun startPeriodicSync(intervalMs: Long = 10_000L) {
        stopPeriodicSync()

        syncIntervalMs = intervalMs
        periodicSyncJob = scope.launch {
            while (isActive) {
                delay(intervalMs)
                try {
                    syncAll()
                } catch (e: Exception) {
                    MeshLogger.e("CrdtSync: CRDT Sync error: ${e.message}")
                }
            }
        }
    }

    /**
     * Stop periodic syncing.
     */
    fun stopPeriodicSync() {
        periodicSyncJob?.cancel()
        periodicSyncJob = null
    }

    /**
     * Stop sync and clean up resources.
     */
    fun stop() {
        stopPeriodicSync()
        scope.cancel()
    }

    /**
     * Sync a specific CRDT to peers.
     *
     * @param crdtName Name of the CRDT to sync
     * @param targetPeer Target peer ID (null = broadcast)
     */
    suspend fun syncCrdt(crdtName: String?, targetPeer: String? = null) {
        val metadata = registry.getMetadata(crdtName) ?: return

        // Serialize CRDT state
        val stateData = metadata.crdt.serialize()

        // Create sync message
        val syncMessage = SyncMessage(
            type = SyncMessageType.STATE_SNAPSHOT,
            crdtName = crdtName,
            typeId = metadata.typeId,
            version = metadata.version,
            data = stateData
        )

        val syncData = serializeSyncMessage(syncMessage)

        // Send to peer(s)
        sendSyncMessage(syncData, targetPeer)

        // Update stats
        synchronized(stats) {
            stats.totalSyncs++
            stats.bytesSent += syncData.size
            stats.lastSyncAt = System.currentTimeMillis()
        }
    }

    /**
     * Sync all CRDTs to peers.
     *
     * @param targetPeer Target peer ID (null = broadcast)
     */
    suspend fun syncAll(targetPeer: String? = null) {
        val allCrdts = registry.list()

        // Sync all CRDTs
        allCrdts.forEach { crdtName ->
            syncCrdt(crdtName, targetPeer)
        }
    }

    /**
     * Request sync from a peer.
     *
     * @param crdtName CRDT name to request
     * @param targetPeer Peer to request from (null = broadcast)
     */
    suspend fun requestSync(crdtName: String?, targetPeer: String?) {
        val syncRequest = SyncMessage(
            type = SyncMessageType.SYNC_REQUEST,
            crdtName = crdtName,
            typeId = CrdtRegistry.CrdtTypeId.G_COUNTER, // Placeholder
            version = 0L,
            data = ByteArray(0)
        )

        val syncData = serializeSyncMessage(syncRequest)
        sendSyncMessage(syncData, targetPeer)
    }

    /**
     * Handle incoming sync message.
     *
     * @param packet Packet containing sync message
     */
    suspend fun handleIncomingSync(packet: Packet) {
        try {
            val syncMessage = deserializeSyncMessage(packet.payload)

            // Extract sender from packet
            val senderId = packet.source

            when (syncMessage.type) {
                SyncMessageType.STATE_SNAPSHOT -> {
                    handleStateSnapshot(syncMessage, senderId)
                }

                SyncMessageType.DELTA_UPDATE -> {
                    handleDeltaUpdate(syncMessage, senderId)
                }

                SyncMessageType.SYNC_REQUEST -> {
                    handleSyncRequest(syncMessage, senderId)
                }

                SyncMessageType.SYNC_ACK -> {
                    handleSyncAck(syncMessage, senderId)
                }
            }

            // Update stats
            synchronized(stats) {
                stats.bytesReceived += packet.payload.size
                stats.successfulSyncs++
            }
        } catch (e: Exception) {
            synchronized(stats) { stats.failedSyncs++ }
            MeshLogger.e("CrdtSync: Failed to handle sync message: ${e.message}")
        }
    }

    /**
     * Handle state snapshot from peer.
     */
    private suspend fun handleStateSnapshot(syncMessage: SyncMessage, senderId: String?) {
        // Check if we have this CRDT
        if (!registry.has(syncMessage.crdtName)) {
            // Create new local replica
            createCrdtFromSnapshot(syncMessage)
        } else {
            // Merge with existing CRDT
            mergeCrdtStateByType(syncMessage)
        }

        // Update peer version tracking
        trackPeerVersion(senderId, syncMessage.crdtName, syncMessage.version)

        // Send ACK
        sendSyncAck(syncMessage.crdtName, senderId)
    }

    /**
     * Handle delta update from peer.
     */
    private suspend fun handleDeltaUpdate(syncMessage: SyncMessage, senderId: String?) {
        // Treated like a full state snapshot
        handleStateSnapshot(syncMessage, senderId)
    }

    /**
     * Handle sync request from peer.
     */
    private suspend fun handleSyncRequest(syncMessage: SyncMessage, senderId: String?) {
        // Send our state to requesting peer
        syncCrdt(syncMessage.crdtName, senderId)
    }

    /**
     * Handle sync ACK from peer.
     */
    private suspend fun handleSyncAck(syncMessage: SyncMessage, senderId: String?) {
        // Update peer version tracking
        trackPeerVersion(senderId, syncMessage.crdtName, syncMessage.version)
    }

    /**
     * Create CRDT from snapshot: an empty replica with this device's ID, merged with the peer's
     * state, so the new replica keeps its own ID.
     */
    private fun createCrdtFromSnapshot(syncMessage: SyncMessage) {
        when (syncMessage.typeId) {
            CrdtRegistry.CrdtTypeId.G_COUNTER -> {
                val crdt = GCounter(deviceId).merge(GCounter.deserialize(syncMessage.data))
                registry.register(syncMessage.crdtName, crdt, syncMessage.typeId)
            }

            CrdtRegistry.CrdtTypeId.PN_COUNTER -> {
                val crdt = PNCounter(deviceId).merge(PNCounter.deserialize(syncMessage.data))
                registry.register(syncMessage.crdtName, crdt, syncMessage.typeId)
            }

            CrdtRegistry.CrdtTypeId.LWW_REGISTER -> {
                val crdt = LWWRegister<String>(deviceId).merge(LWWRegister.deserialize(syncMessage.data))
                registry.register(syncMessage.crdtName, crdt, syncMessage.typeId)
            }

            CrdtRegistry.CrdtTypeId.OR_SET -> {
                val crdt = ORSet<String>(deviceId).merge(ORSet.deserialize(syncMessage.data))
                registry.register(syncMessage.crdtName, crdt, syncMessage.typeId)
            }

            // No LWW map class exists to read this state, so the snapshot is refused as a failed sync
            CrdtRegistry.CrdtTypeId.LWW_MAP -> throw IllegalArgumentException("LWW map snapshots cannot be read")
        }
    }

    /**
     * Merge CRDT state from snapshot.
     */
    private fun mergeCrdtStateByType(syncMessage: SyncMessage) {
        // Registering the merged state resets the version, so the local one is read first
        val localVersion = registry.getMetadata(syncMessage.crdtName)?.version ?: 0L
        when (syncMessage.typeId) {
            CrdtRegistry.CrdtTypeId.G_COUNTER -> {
                val localCrdt = registry.get<GCounter>(syncMessage.crdtName)
                val remoteCrdt = GCounter.deserialize(syncMessage.data)
                if (localCrdt != null) {
                    val merged = localCrdt.merge(remoteCrdt)

                    // Update registry with merged state
                    registry.register(syncMessage.crdtName, merged, syncMessage.typeId)
                }
            }

            CrdtRegistry.CrdtTypeId.PN_COUNTER -> {
                val localCrdt = registry.get<PNCounter>(syncMessage.crdtName)
                val remoteCrdt = PNCounter.deserialize(syncMessage.data)
                if (localCrdt != null) {
                    val merged = localCrdt.merge(remoteCrdt)

                    // Update registry with merged state
                    registry.register(syncMessage.crdtName, merged, syncMessage.typeId)
                }
            }

            CrdtRegistry.CrdtTypeId.LWW_REGISTER -> {
                val localCrdt = registry.get<LWWRegister<String>>(syncMessage.crdtName)
                localCrdt?.let { registry.register(syncMessage.crdtName, it.merge(LWWRegister.deserialize(syncMessage.data)), syncMessage.typeId) }
            }

            CrdtRegistry.CrdtTypeId.OR_SET -> {
                val localCrdt = registry.get<ORSet<String>>(syncMessage.crdtName)
                localCrdt?.let { registry.register(syncMessage.crdtName, it.merge(ORSet.deserialize(syncMessage.data)), syncMessage.typeId) }
            }

            // No LWW map class exists to read this state, so it is refused before it is marked merged
            else -> throw IllegalArgumentException("LWW map snapshots cannot be read")
        }

        // Mark as merged in registry
        registry.markMerged(syncMessage.crdtName, maxOf(localVersion, syncMessage.version))
    }

    /**
     * Track peer version for a CRDT.
     */
    private fun trackPeerVersion(peerId: String?, crdtName: String?, version: Long) {
        if (peerId == null) return
        if (crdtName == null) return

        peerVersions.compute(peerId) { _, versions ->
            val map = versions ?: ConcurrentHashMap()
            map[crdtName] = version
            map
        }
    }

    /**
     * Get peer's version for a CRDT.
     */
    fun getPeerVersion(peerId: String?, crdtName: String?): Long {
        if (peerId == null || crdtName == null) return 0L
        return peerVersions[peerId]?.get(crdtName) ?: 0L
    }

    /**
     * Check if we need to sync to a peer.
     */
    fun needsSync(peerId: String?, crdtName: String?): Boolean {
        val metadata = registry.getMetadata(crdtName) ?: return false
        val ourVersion = metadata.version
        val peerVersion = getPeerVersion(peerId, crdtName)

        return ourVersion > peerVersion
    }

    /**
     * Serialize sync message.
     */
    private fun serializeSyncMessage(syncMessage: SyncMessage): ByteArray {
        // Format: type(1) + nameLen(4) + name + typeId(1) + version(8) + dataLen(4) + data
        val typeBytes = syncMessage.type.ordinal.toByte()
        val nameBytes = (syncMessage.crdtName ?: "").toByteArray(Charsets.UTF_8)
        val typeIdBytes = syncMessage.typeId.ordinal.toByte()

        val totalSize = 1 + 4 + nameBytes.size + 1 + 8 + 4 + syncMessage.data.size
        val buffer = ByteArray(totalSize)

        var offset = 0
        buffer[offset++] = typeBytes
        writeInt(buffer, offset, nameBytes.size)
        offset += 4
        nameBytes.copyInto(buffer, offset)
        offset += nameBytes.size
        buffer[offset++] = typeIdBytes
        writeLong(buffer, offset, syncMessage.version)
        offset += 8
        writeInt(buffer, offset, syncMessage.data.size)
        offset += 4
        syncMessage.data.copyInto(buffer, offset)

        return buffer
    }

    /**
     * Deserialize sync message.
     */
    private fun deserializeSyncMessage(bytes: ByteArray): SyncMessage {
        var offset = 0

        val type = SyncMessageType.values()[bytes[offset++].toInt()]
        val nameLen = readInt(bytes, offset)
        offset += 4
        val name = String(bytes, offset, nameLen, Charsets.UTF_8)
        offset += nameLen
        val typeId = CrdtRegistry.CrdtTypeId.values()[bytes[offset++].toInt()]
        val version = readLong(bytes, offset)
        offset += 8
        val dataLen = readInt(bytes, offset)
        offset += 4
        val data = bytes.copyOfRange(offset, offset + dataLen)

        return SyncMessage(type, name, typeId, version, data)
    }

    /**
     * Send sync message to peer(s).
     */
    private suspend fun sendSyncMessage(syncData: ByteArray, targetPeer: String?) {
        onSend?.let { return it(syncData, targetPeer ?: "broadcast") }
        val packet = Packet(
            source = deviceId ?: "",
            destination = targetPeer ?: "broadcast",
            payload = syncData,
            ttl = 10
        )

        router.route(packet)
    }

    /**
     * Send sync ACK to peer.
     */
    private suspend fun sendSyncAck(crdtName: String?, peerId: String?) {
        val metadata = registry.getMetadata(crdtName) ?: return

        val ack = SyncMessage(
            type = SyncMessageType.SYNC_ACK,
            crdtName = crdtName,
            typeId = metadata.typeId,
            version = metadata.version,
            data = ByteArray(0)
        )

        val ackData = serializeSyncMessage(ack)
        sendSyncMessage(ackData, peerId)
    }

    /**
     * Get sync statistics.
     */
    fun getStats(): SyncStats = synchronized(stats) { stats.copy() }

    /**
     * Reset sync statistics.
     */
    fun resetStats() {
        synchronized(stats) {
            stats.totalSyncs = 0
            stats.successfulSyncs = 0
            stats.failedSyncs = 0
            stats.bytesSent = 0
            stats.bytesReceived = 0
        }
    }

    /**
     * Get peer version map.
     */
    fun getPeerSyncStatus(): Map<String, Map<String, Long>> {
        return peerVersions.mapValues { it.value.toMap() }
    }

    /**
     * Enable/disable delta sync.
     */
    fun setDeltaSyncEnabled(enabled: Boolean) {
        enableDeltaSync = enabled
    }

    /**
     * Set sync interval.
     */
    fun setSyncInterval(intervalMs: Long) {
        syncIntervalMs = intervalMs
        if (periodicSyncJob?.isActive == true) {
            // Restart with new interval
            startPeriodicSync(intervalMs)
        }
    }

    /**
     * Sync message format.
     */
    private data class SyncMessage(
        val type: SyncMessageType,
        val crdtName: String?,
        val typeId: CrdtRegistry.CrdtTypeId,
        val version: Long,
        val data: ByteArray
    )

    /**
     * Sync message types.
     */
    private enum class SyncMessageType {
        STATE_SNAPSHOT, // Full CRDT state
        DELTA_UPDATE, // Incremental update
        SYNC_REQUEST, // Request sync from peer
        SYNC_ACK // Acknowledge sync
    }

    /**
     * Sync statistics.
     */
    data class SyncStats(
        var totalSyncs: Long = 0,
        var successfulSyncs: Long = 0,
        var failedSyncs: Long = 0,
        var lastSyncAt: Long = 0,
        var bytesSent: Long = 0,
        var bytesReceived: Long = 0
    )
}
