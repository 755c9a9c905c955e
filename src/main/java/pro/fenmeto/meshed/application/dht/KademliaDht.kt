package pro.fenmeto.meshed.application.dht

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import pro.fenmeto.meshed.application.rpc.RequestResponse
import pro.fenmeto.meshed.routing.Router

/**
 * Kademlia Distributed Hash Table (DHT) implementation
 *
 * Implements:
 * - K-buckets routing table (K=20)
 * - Iterative FIND_NODE lookup querying α=3 nodes per round
 * - FIND_VALUE for key-value storage retrieval
 * - STORE for value replication
 * - XOR distance metric
 * - Peer discovery and routing updates
 */
class KademliaDht(
    private val router: Router,
    private val rpc: RequestResponse,
    private val deviceId: String?,
) {
    // Local node ID (160-bit SHA-1 hash of device ID)
    private val nodeId: ByteArray = hashKey(deviceId)

    // Routing table: 160 k-buckets (one for each bit in node ID)
    private val kBuckets = Array(KEY_SPACE_BITS) { KBucket() }

    // Local storage for key-value pairs
    private val localStorage = ConcurrentHashMap<String, StoredValue>()

    // Active lookup queries
    private val activeLookups = ConcurrentHashMap<String, LookupState>()

    // Coroutine scope for background tasks
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    // Event flow for DHT events
    private val _eventFlow = MutableSharedFlow<DhtEvent>(extraBufferCapacity = 64)
    val eventFlow: SharedFlow<DhtEvent> = _eventFlow.asSharedFlow()

    // Periodic republishing job
    private var republishJob: Job? = null

    // Bucket refresh job
    private var bucketRefreshJob: Job? = null

    companion object {
        // Kademlia parameters
        const val K = 20                    // Bucket size
        const val ALPHA = 3                 // Nodes queried per lookup round
        const val KEY_SPACE_BITS = 160      // SHA-1 hash size
        const val VALUE_EXPIRATION_MS = 3600000L  // 1 hour
        const val REPUBLISH_INTERVAL_MS = 1800000L // 30 minutes
        const val BUCKET_REFRESH_INTERVAL_MS = 3600000L // 1 hour
        const val RPC_TIMEOUT_MS = 5000L    // 5 seconds
    }

    init {
        // Register DHT RPC handlers
        registerRpcHandlers()

        // Start background jobs
        startRepublishJob()
        startBucketRefreshJob()
    }

    /**
     * Bootstrap the DHT by connecting to initial peers
     */
    suspend fun bootstrap(bootstrapPeers: List<String>) {
        if (bootstrapPeers.isEmpty()) return

        // Add bootstrap peers to routing table
        for (peerId in bootstrapPeers) {
            val peerNodeId = hashKey(peerId)
            val contact = NodeContact(peerNodeId, peerId)
            addNodeToRoutingTable(contact)
        }

        // Perform initial node lookup to populate routing table
        val randomKey = nodeId
        performIterativeLookup(randomKey, lookupValue = false)
    }

    /**
     * Shutdown the DHT and cleanup resources
     */
    fun shutdown() {
        republishJob?.cancel()
        bucketRefreshJob?.cancel()
        scope.cancel()
        activeLookups.clear()
        localStorage.clear()
    }

    /**
     * Public API: Store a value in the DHT
     */
    suspend fun store(key: String?, value: ByteArray, ttlMs: Long = VALUE_EXPIRATION_MS) {
        val keyHash = hashKey(key)

        // Store locally
        storeLocally(key, value, ttlMs)

        // Find K closest nodes
        val closestNodes = findNode(key)

        // Store on K closest nodes
        for (node in closestNodes.take(K)) {
            try {
                sendStoreRpc(node.deviceId, key, value, ttlMs)
            } catch (e: Exception) {
                // STORE to node failed - continue with other nodes
            }
        }

        _eventFlow.tryEmit(DhtEvent.ValueStored(key, value.size))
    }

    /**
     * Public API: Find a value in the DHT
     */
    suspend fun findValue(key: String?): ByteArray? {
        val keyHash = hashKey(key)

        // Check local storage first
        localStorage[key ?: ""]?.let { stored ->
            if (!stored.isExpired()) {
                _eventFlow.tryEmit(DhtEvent.ValueFound(key, deviceId))
                return stored.value
            }
        }

        // Perform iterative lookup
        val result = performIterativeLookup(keyHash, lookupValue = true, valueKey = key)

        return result.value?.let { value ->
            // Cache the value locally
            storeLocally(key, value, VALUE_EXPIRATION_MS)
            _eventFlow.tryEmit(DhtEvent.ValueFound(key, result.foundOn ?: "unknown"))
            value
        } ?: run {
            _eventFlow.tryEmit(DhtEvent.ValueNotFound(key))
            null
        }
    }

    /**
     * Public API: Find K closest nodes to a key
     */
    suspend fun findNode(key: String?): List<NodeContact> {
        val keyHash = hashKey(key)
        val result = performIterativeLookup(keyHash, lookupValue = false)
        _eventFlow.tryEmit(DhtEvent.LookupCompleted(key, result.hops))
        return result.nodes
    }

    /**
     * Perform iterative lookup for a key.
     *
     * Runs an iterative nearest-node or value lookup on the IO dispatcher. Each round queries up to
     * three unqueried candidates in parallel and merges the nodes they return into a candidate list
     * sorted by XOR distance and capped at 20; those nodes are also added to the routing table. The
     * loop ends when a value arrives, no unqueried candidates remain, or 20 rounds pass.
     */
    private suspend fun performIterativeLookup(
        targetKey: ByteArray,
        lookupValue: Boolean,
        valueKey: String? = null
    ): LookupResult = withContext(Dispatchers.IO) {
        val state = KademliaDht.LookupState(targetKey)
        val targetKeyStr = encodeKey(targetKey)

        // Initialize with closest known nodes
        val initialNodes = getClosestNodesFromRoutingTable(targetKey, 20)
        state.closest.addAll(initialNodes)

        var iteration = 0
        val maxIterations = 20

        while (iteration < maxIterations) {
            iteration++
            state.hops++

            // Pick nodes to query (up to three closest that are neither queried nor pending)
            val toQuery = state.closest
                .filter { (it.deviceId ?: "") !in state.queried }
                .filter { (it.deviceId ?: "") !in state.pending }
                .take(ALPHA)

            // An empty selection means every candidate has been queried, so the lookup has converged.
            if (toQuery.isEmpty()) break

            // Mark as pending
            toQuery.forEach { state.pending.add(it.deviceId ?: "") }

            // Send parallel queries; a failed query yields null
            val responses = toQuery.map { node ->
                async {
                    try {
                        if (lookupValue) {
                            // Values are stored under the raw key, which FIND_VALUE hashes itself
                            sendFindValueRpc(node.deviceId, valueKey)
                        } else {
                            sendFindNodeRpc(node.deviceId, targetKeyStr)
                        }
                    } catch (e: Exception) {
                        // Catching inside each async keeps one failing peer from failing awaitAll for
                        // the others.
                        null
                    }
                }
            }.awaitAll()

            // Unmark pending
            toQuery.forEach {
                state.pending.remove(it.deviceId ?: "")
                // Failed peers are marked queried too, so they are never retried.
                state.queried.add(it.deviceId ?: "")
            }

            // Process responses
            var foundValue: ByteArray? = null
            var foundOn: String? = null

            responses.filterNotNull().forEach { response ->
                when (response) {
                    is KademliaDht.RpcResponse.Nodes -> {
                        for (node in response.nodes) {
                            if ((node.deviceId ?: "") !in state.queried && node !in state.closest) {
                                addNodeToRoutingTable(node)
                                // Insert in sorted position by distance
                                val distance = xorDistance(targetKey, node.nodeId)
                                // Finds the first entry farther than the new node. With distances 2, 5
                                // and 9, a node at 6 goes to index 2; a node at 10 gets -1 and is
                                // appended only while the list holds fewer than 20.
                                val insertIdx = state.closest.indexOfFirst {
                                    compareByteArrays(xorDistance(targetKey, it.nodeId), distance) > 0
                                }
                                if (insertIdx >= 0) {
                                    state.closest.add(insertIdx, node)
                                } else if (state.closest.size < 20) {
                                    state.closest.add(node)
                                }
                                // Trim to 20
                                if (state.closest.size > 20) {
                                    // Drops the farthest entry so the list stays at 20.
                                    state.closest.removeAt(state.closest.size - 1)
                                }
                            }
                        }
                    }
                    is KademliaDht.RpcResponse.Value -> {
                        // If several responses carry a value, the last one processed wins.
                        foundValue = response.value
                        foundOn = response.foundOn
                    }
                }
            }

            // The value is checked only after the whole round, so nodes from the other responses are
            // still merged.
            if (foundValue != null) {
                return@withContext KademliaDht.LookupResult(
                    nodes = state.closest.take(20),
                    value = foundValue,
                    foundOn = foundOn,
                    hops = state.hops
                )
            }
        }

        KademliaDht.LookupResult(
            nodes = state.closest.take(20),
            value = null,
            foundOn = null,
            hops = state.hops
        )
    }

    /**
     * Register RPC handlers for DHT operations
     */
    private fun registerRpcHandlers() {
        // Handle PING to check liveness
        rpc.registerHandler("dht.ping") { request ->
            RequestResponse.ResponseMessage.success(
                result = mapOf("pong" to true)
            )
        }

        // Handle STORE
        rpc.registerHandler("dht.store") { request ->
            val key = request.parameters["key"] as? String ?: ""
            val value = request.parameters["value"] as? ByteArray ?: ByteArray(0)
            val ttl = (request.parameters["ttl"] as? Number)?.toLong() ?: VALUE_EXPIRATION_MS

            storeLocally(key, value, ttl)

            RequestResponse.ResponseMessage.success(
                result = mapOf("stored" to true)
            )
        }

        // Handle FIND_NODE
        rpc.registerHandler("dht.find_node") { request ->
            val keyStr = request.parameters["key"] as? String ?: ""
            val keyHash = decodeKey(keyStr)

            val closestNodes = getClosestNodesFromRoutingTable(keyHash, K)
            val nodesData = closestNodes.map { node ->
                mapOf(
                    "nodeId" to encodeKey(node.nodeId),
                    "deviceId" to (node.deviceId ?: "")
                )
            }

            RequestResponse.ResponseMessage.success(
                result = mapOf("nodes" to nodesData)
            )
        }

        // Handle FIND_VALUE
        rpc.registerHandler("dht.find_value") { request ->
            val key = request.parameters["key"] as? String ?: ""

            // Check local storage
            localStorage[key]?.let { stored ->
                if (!stored.isExpired()) {
                    return@registerHandler RequestResponse.ResponseMessage.success(
                        result = mapOf(
                            "value" to stored.value,
                            "found" to true
                        )
                    )
                }
            }

            // Return closest nodes instead
            val keyHash = hashKey(key)
            val closestNodes = getClosestNodesFromRoutingTable(keyHash, K)
            val nodesData = closestNodes.map { node ->
                mapOf(
                    "nodeId" to encodeKey(node.nodeId),
                    "deviceId" to (node.deviceId ?: "")
                )
            }

            RequestResponse.ResponseMessage.success(
                result = mapOf(
                    "found" to false,
                    "nodes" to nodesData
                )
            )
        }
    }

    /**
     * Send FIND_NODE RPC to a specific node
     */
    private suspend fun sendFindNodeRpc(targetDeviceId: String?, key: String?): RpcResponse.Nodes {
        val response = rpc.request(
            service = "dht.find_node",
            parameters = mapOf("key" to (key ?: "")),
            targetNodeId = targetDeviceId,
            timeoutMs = RPC_TIMEOUT_MS
        )

        when (response) {
            is RequestResponse.ResponseMessage.Success -> {
                val nodesList = response.result["nodes"] as? List<*> ?: emptyList<Any>()
                val nodes = nodesList.mapNotNull { nodeData ->
                    val nodeMap = nodeData as Map<*, *>
                    val nodeIdStr = nodeMap["nodeId"] as? String ?: return@mapNotNull null
                    val deviceId = nodeMap["deviceId"] as? String ?: return@mapNotNull null
                    NodeContact(
                        nodeId = decodeKey(nodeIdStr),
                        deviceId = deviceId
                    )
                }
                return RpcResponse.Nodes(nodes)
            }
            is RequestResponse.ResponseMessage.Error -> {
                throw Exception("FIND_NODE RPC failed: ${response.errorMessage}")
            }
        }
    }

    /**
     * Send FIND_VALUE RPC to a specific node
     */
    private suspend fun sendFindValueRpc(targetDeviceId: String?, key: String?): RpcResponse {
        val response = rpc.request(
            service = "dht.find_value",
            parameters = mapOf("key" to (key ?: "")),
            targetNodeId = targetDeviceId,
            timeoutMs = RPC_TIMEOUT_MS
        )

        when (response) {
            is RequestResponse.ResponseMessage.Success -> {
                val found = response.result["found"] as? Boolean ?: false
                if (found) {
                    val value = response.result["value"] as? ByteArray ?: ByteArray(0)
                    return RpcResponse.Value(value, targetDeviceId)
                } else {
                    val nodesList = response.result["nodes"] as? List<*> ?: emptyList<Any>()
                    val nodes = nodesList.mapNotNull { nodeData ->
                        val nodeMap = nodeData as Map<*, *>
                        val nodeIdStr = nodeMap["nodeId"] as? String ?: return@mapNotNull null
                        val deviceId = nodeMap["deviceId"] as? String ?: return@mapNotNull null
                        NodeContact(
                            nodeId = decodeKey(nodeIdStr),
                            deviceId = deviceId
                        )
                    }
                    return RpcResponse.Nodes(nodes)
                }
            }
            is RequestResponse.ResponseMessage.Error -> {
                throw Exception("FIND_VALUE RPC failed: ${response.errorMessage}")
            }
        }
    }

    /**
     * Send STORE RPC to a specific node
     */
    private suspend fun sendStoreRpc(targetDeviceId: String?, key: String?, value: ByteArray, ttlMs: Long) {
        rpc.request(
            service = "dht.store",
            parameters = mapOf(
                "key" to (key ?: ""),
                "value" to value,
                "ttl" to ttlMs
            ),
            targetNodeId = targetDeviceId,
            timeoutMs = RPC_TIMEOUT_MS
        )
    }

    /**
     * Add a node to the routing table
     */
    private fun addNodeToRoutingTable(node: NodeContact) {
        if (node.nodeId.contentEquals(nodeId)) return  // Don't add self

        val bucketIndex = getBucketIndex(node.nodeId)
        val bucket = kBuckets[bucketIndex]

        val added = bucket.addNode(node)
        if (added) {
            _eventFlow.tryEmit(DhtEvent.NodeDiscovered(node.nodeId, node.deviceId))
        }
    }

    /**
     * Remove a node from the routing table
     */
    private fun removeNodeFromRoutingTable(nodeId: ByteArray) {
        val bucketIndex = getBucketIndex(nodeId)
        kBuckets[bucketIndex].removeNode(nodeId)
    }

    /**
     * Update node's last seen time on the routing table
     */
    private fun updateNodeInRoutingTable(nodeId: ByteArray) {
        val bucketIndex = getBucketIndex(nodeId)
        kBuckets[bucketIndex].updateNode(nodeId)
    }

    /**
     * Get K closest nodes from the routing table
     */
    private fun getClosestNodesFromRoutingTable(key: ByteArray, count: Int): List<NodeContact> {
        // Collect all nodes from all buckets
        val allNodes = mutableListOf<NodeContact>()
        for (bucket in kBuckets) {
            allNodes.addAll(bucket.getNodes())
        }

        // Sort by XOR distance
        allNodes.sortWith { a, b ->
            val distA = xorDistance(key, a.nodeId)
            val distB = xorDistance(key, b.nodeId)
            compareByteArrays(distA, distB)
        }

        // Return K closest
        return allNodes.take(count)
    }

    /**
     * Calculate bucket index for a node ID based on XOR distance
     * Returns 159 minus the position of the first set bit in XOR distance (MSB first)
     */
    private fun getBucketIndex(remoteNodeId: ByteArray): Int {
        val distance = xorDistance(nodeId, remoteNodeId)

        for (i in 0 until KEY_SPACE_BITS) {
            val byteIndex = i / 8
            if (byteIndex >= distance.size) break

            val bitIndex = 7 - (i % 8)  // MSB first
            val bit = (distance[byteIndex].toInt() shr bitIndex) and 1

            if (bit == 1) {
                // Found first set bit at position i
                // Map to bucket index (159 - i for 160-bit space)
                return KEY_SPACE_BITS - 1 - i
            }
        }

        // Fallback: use first bucket
        return 0
    }

    /**
     * Store a value locally
     */
    private fun storeLocally(key: String?, value: ByteArray, ttlMs: Long) {
        val expiresAt = System.currentTimeMillis() + ttlMs
        localStorage[key ?: ""] = StoredValue(
            value = value,
            expiresAt = expiresAt,
            publisher = deviceId
        )
    }

    /**
     * Remove expired values from local storage
     */
    private fun cleanupExpiredValues() {
        val now = System.currentTimeMillis()
        localStorage.entries.removeIf { (_, value) ->
            value.isExpired()
        }
    }

    /**
     * Start periodic republishing of stored values
     */
    private fun startRepublishJob() {
        republishJob = scope.launch {
            while (isActive) {
                delay(REPUBLISH_INTERVAL_MS)
                republishValues()
            }
        }
    }

    /**
     * Republish all stored values to the network
     */
    private suspend fun republishValues() {
        localStorage.forEach { (key, stored) ->
            if (!stored.isExpired()) {
                try {
                    store(key, stored.value, stored.expiresAt - System.currentTimeMillis())
                } catch (e: Exception) {
                    // Republish failed - will retry next cycle
                }
            }
        }
        cleanupExpiredValues()
    }

    /**
     * Start periodic bucket refresh
     */
    private fun startBucketRefreshJob() {
        bucketRefreshJob = scope.launch {
            while (isActive) {
                delay(BUCKET_REFRESH_INTERVAL_MS)
                refreshBuckets()
            }
        }
    }

    /**
     * Refresh non-empty buckets by looking up a key in each bucket's range
     */
    private suspend fun refreshBuckets() {
        kBuckets.forEachIndexed { index, bucket ->
            if (bucket.size() > 0) {
                // Perform lookup for a key in this bucket's range
                val randomKey = generateRandomKeyInBucket(index)
                try {
                    performIterativeLookup(randomKey, lookupValue = false)
                } catch (e: Exception) {
                    // Bucket refresh failed for this bucket - will retry
                }
            }
        }
    }

    /**
     * Build a key that falls into the specified bucket by flipping
     * the bucket's bit of the local node ID
     */
    private fun generateRandomKeyInBucket(bucketIndex: Int): ByteArray {
        val key = ByteArray(nodeId.size)
        nodeId.copyInto(key)

        // Flip bit at position for this bucket
        val bitPosition = KEY_SPACE_BITS - 1 - bucketIndex
        val byteIndex = bitPosition / 8
        val bitIndex = 7 - (bitPosition % 8)

        if (byteIndex < key.size) {
            key[byteIndex] = (key[byteIndex].toInt() xor (1 shl bitIndex)).toByte()
        }

        return key
    }

    /**
     * Calculate XOR distance between two keys
     */
    private fun xorDistance(a: ByteArray, b: ByteArray): ByteArray {
        val maxLen = maxOf(a.size, b.size)
        val result = ByteArray(maxLen)

        for (i in 0 until maxLen) {
            val byteA = if (i < a.size) a[i].toInt() and 0xFF else 0
            val byteB = if (i < b.size) b[i].toInt() and 0xFF else 0
            result[i] = (byteA xor byteB).toByte()
        }

        return result
    }

    /**
     * Compare two byte arrays lexicographically
     */
    private fun compareByteArrays(a: ByteArray, b: ByteArray): Int {
        val minLen = minOf(a.size, b.size)
        for (i in 0 until minLen) {
            val diff = (a[i].toInt() and 0xFF) - (b[i].toInt() and 0xFF)
            if (diff != 0) return diff
        }
        return a.size - b.size
    }

    /**
     * Hash a key to get the 160-bit DHT key
     */
    private fun hashKey(key: String?): ByteArray {
        val digest = MessageDigest.getInstance("SHA-1")
        return digest.digest((key ?: "").toByteArray())
    }

    /**
     * Encode key to hex string
     */
    private fun encodeKey(key: ByteArray): String {
        return key.joinToString("") { "%02x".format(it) }
    }

    /**
     * Decode hex string to key
     */
    private fun decodeKey(keyStr: String?): ByteArray {
        return (keyStr ?: "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    }

    /**
     * Get DHT statistics
     */
    fun getStats(): Map<String, Any> {
        val totalNodes = kBuckets.sumOf { it.size() }
        val storedValues = localStorage.size
        val activeLookups = activeLookups.size

        return mapOf(
            "nodeId" to encodeKey(nodeId),
            "totalNodes" to totalNodes,
            "storedValues" to storedValues,
            "activeLookups" to activeLookups,
            "buckets" to kBuckets.map { it.size() }
        )
    }

    // ========== Data Classes ==========

    /**
     * Node contact information
     */
    data class NodeContact(
        val nodeId: ByteArray,
        val deviceId: String?,
        val lastSeen: Long = System.currentTimeMillis(),
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is NodeContact) return false
            return nodeId.contentEquals(other.nodeId)
        }

        override fun hashCode(): Int = nodeId.contentHashCode()

        /**
         * Create a copy with updated lastSeen time
         */
        fun withUpdatedTime(): NodeContact = copy(lastSeen = System.currentTimeMillis())
    }

    /**
     * K-bucket for routing table
     */
    private class KBucket(
        val maxSize: Int = K,
    ) {
        private val nodes = mutableListOf<NodeContact>()

        @Synchronized
        fun addNode(node: NodeContact): Boolean {
            // Drop any existing entry for this node
            nodes.removeIf { it.nodeId.contentEquals(node.nodeId) }

            // Add to head (most recently seen)
            nodes.add(0, node)

            // If over capacity, evict last node (LRU)
            if (nodes.size > maxSize) {
                nodes.removeAt(nodes.size - 1)
                return true
            }

            return true
        }

        @Synchronized
        fun removeNode(nodeId: ByteArray) {
            nodes.removeIf { it.nodeId.contentEquals(nodeId) }
        }

        @Synchronized
        fun getNodes(): List<NodeContact> = nodes.toList()

        @Synchronized
        fun updateNode(nodeId: ByteArray) {
            val index = nodes.indexOfFirst { it.nodeId.contentEquals(nodeId) }
            if (index >= 0) {
                val node = nodes.removeAt(index)
                nodes.add(0, node.withUpdatedTime())
            }
        }

        @Synchronized
        fun size(): Int = nodes.size
    }

    /**
     * Stored value with expiration
     */
    data class StoredValue(
        val value: ByteArray,
        val expiresAt: Long,
        val publisher: String?,
    ) {
        fun isExpired(): Boolean = System.currentTimeMillis() > expiresAt
    }

    /**
     * Lookup result
     */
    private data class LookupResult(
        val nodes: List<NodeContact>,
        val value: ByteArray? = null,
        val foundOn: String? = null,
        val hops: Int = 0,
    )

    /**
     * Lookup state during iterative query
     */
    private data class LookupState(
        val targetKey: ByteArray,
        val queried: MutableSet<String?> = mutableSetOf(),
        val pending: MutableSet<String?> = mutableSetOf(),
        val closest: MutableList<NodeContact> = mutableListOf(),
        var hops: Int = 0,
    )

    /**
     * RPC response types
     */
    private sealed class RpcResponse {
        data class Nodes(val nodes: List<NodeContact>) : RpcResponse()
        data class Value(val value: ByteArray, val foundOn: String?) : RpcResponse()
    }

    /**
     * DHT events
     */
    sealed class DhtEvent {
        data class NodeDiscovered(val nodeId: ByteArray, val deviceId: String?) : DhtEvent()
        data class ValueStored(val key: String?, val size: Int) : DhtEvent()
        data class ValueFound(val key: String?, val source: String?) : DhtEvent()
        data class ValueNotFound(val key: String?) : DhtEvent()
        data class LookupCompleted(val key: String?, val hops: Int) : DhtEvent()
    }
}
