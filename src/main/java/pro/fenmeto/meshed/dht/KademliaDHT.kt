/*
 * Keeps a Kademlia-style routing table and a local key-value store for mesh routing data. Node ids
 * are hashed with SHA-1 and placed in one of 160 buckets by how many leading bits they share with
 * the local id's hash. Lookups gather every bucket and sort the nodes by XOR distance to the
 * target's hash. Stored values expire by TTL, are dropped lazily by get or in bulk by
 * refreshBuckets, and bridge records are ordinary entries under "bridge:" keys.
 */
package pro.fenmeto.meshed.dht

import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * Kademlia-inspired Distributed Hash Table implementation for peer-to-peer routing.
 * Provides key-value storage and lookup mechanisms for routing information across the mesh.
 */
class KademliaDHT(
    private val localNodeId: String?,
    private val k: Int = DEFAULT_K,
    private val alpha: Int = DEFAULT_ALPHA
) {
    /**
     * ID_BITS matches the 160-bit SHA-1 digest and sets the bucket count; both timeouts are in
     * milliseconds and compared against System.currentTimeMillis().
     */
    companion object {
        const val DEFAULT_K = 20
        const val DEFAULT_ALPHA = 3
        const val ID_BITS = 160 // SHA-1 hash length
        const val DEFAULT_TTL_MS = 3600000L // 1 hour
        const val NODE_TIMEOUT_MS = 900000L // 15 minutes
    }
    
    /**
     * Node information for routing table.
     */
    data class DhtNode(
        val id: String?,
        val address: String?,
        val lastSeen: Long = System.currentTimeMillis()
    )
    
    /**
     * Equality and hash use only the key, so two values with the same key but different bytes,
     * timestamps or TTLs compare equal.
     */
    data class DhtValue(
        val key: String?,
        val value: ByteArray,
        val timestamp: Long = System.currentTimeMillis(),
        val ttlMs: Long = DEFAULT_TTL_MS
    ) {
        fun isExpired(): Boolean {
            // A value is still live at exactly ttlMs after its timestamp and expires only once the
            // age is strictly greater.
            return System.currentTimeMillis() - timestamp > ttlMs
        }
        
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as DhtValue
            return key == other.key
        }
        
        override fun hashCode(): Int = key?.hashCode() ?: 0
    }
    
    /**
     * Computed once at construction; every bucket index is measured against this hash, so the
     * local id must not change afterwards.
     */
    private val localIdHash = hashNodeId(localNodeId)
    /**
     * Each bucket is ordered least recently seen first, which addNode relies on when it treats
     * index 0 as the oldest entry.
     */
    private val kBuckets = Array(ID_BITS) { mutableListOf<DhtNode>() }
    private val storage = ConcurrentHashMap<String, DhtValue>()
    
    /**
     * Base class for FIND_VALUE results.
     */
    sealed class FindResult {
        data class Found(val value: ByteArray) : FindResult()
        
        data class ClosestNodes(val nodes: List<DhtNode>) : FindResult()
    }
    
    /**
     * Add or update a node in the routing table.
     */
    fun addNode(node: DhtNode) {
        val nodeHash = hashNodeId(node.id)
        val bucketIndex = getBucketIndex(nodeHash)
        
        if (bucketIndex >= 0 && bucketIndex < ID_BITS) {
            val bucket = kBuckets[bucketIndex]
            synchronized(bucket) {
                // Check if node already exists
                val existingIndex = bucket.indexOfFirst { it.id == node.id }
                // Re-adding a known id replaces the stored entry with the new object, so its
                // lastSeen and address are updated and it moves to the tail.
                if (existingIndex >= 0) {
                    // Move to end (most recently seen)
                    bucket.removeAt(existingIndex)
                    bucket.add(node)
                } else if (bucket.size < k) {
                    // Add new node
                    bucket.add(node)
                } else {
                    // Bucket is full, check if we should replace
                    val oldestNode = bucket.firstOrNull()
                    // When the bucket holds k nodes the newcomer is dropped silently unless the
                    // head entry has gone unseen for more than 15 minutes.
                    if (oldestNode != null && 
                        System.currentTimeMillis() - oldestNode.lastSeen > NODE_TIMEOUT_MS) {
                        // Replace stale node
                        bucket.removeAt(0)
                        bucket.add(node)
                    }
                }
            }
        }
    }
    
    /**
     * Remove a node from the routing table.
     */
    fun removeNode(nodeId: String?) {
        val nodeHash = hashNodeId(nodeId)
        val bucketIndex = getBucketIndex(nodeHash)
        
        if (bucketIndex >= 0 && bucketIndex < ID_BITS) {
            val bucket = kBuckets[bucketIndex]
            synchronized(bucket) {
                bucket.removeIf { it.id == nodeId }
            }
        }
    }
    
    /**
     * Find the closest nodes to a target ID (k by default).
     */
    fun findClosestNodes(targetId: String?, count: Int = k): List<DhtNode> {
        // A null target hashes like an empty string, the same as a node with a null id.
        val targetHash = hashNodeId(targetId)
        val allNodes = mutableListOf<DhtNode>()
        
        // Collect all nodes from all buckets
        for (bucket in kBuckets) {
            allNodes.addAll(synchronized(bucket) { bucket.toList() })
        }
        
        // Sort by XOR distance to target
        return allNodes.sortedBy { node ->
            val nodeHash = hashNodeId(node.id)
            // Only the first 8 bytes of each hash are compared, so nodes whose hashes share those
            // 64 bits have no defined order relative to each other. Compared unsigned, as a
            // distance with its top bit set is the farthest, not negative.
            xorDistance(nodeHash, targetHash).toULong()
        }.take(count)
    }
    
    /**
     * Store a value in the DHT. A null key is ignored.
     */
    fun store(key: String?, value: ByteArray, ttlMs: Long = DEFAULT_TTL_MS) {
        if (key == null) return
        val dhtValue = DhtValue(key, value, ttlMs = ttlMs)
        // An existing entry for the same key is overwritten and its timestamp reset, which
        // restarts its TTL.
        storage[key] = dhtValue
    }
    
    /**
     * Retrieve a value from the DHT.
     */
    fun get(key: String?): ByteArray? {
        if (key == null) return null
        val dhtValue = storage[key] ?: return null
        // Expired entries are removed on read, so a stale key never returns data even before
        // refreshBuckets runs.
        if (dhtValue.isExpired()) {
            storage.computeIfPresent(key) { _, current -> if (current === dhtValue) null else current }
            return null
        }
        return dhtValue.value
    }
    
    /**
     * Find nodes that should store a given key.
     */
    fun findNodesForStore(key: String?): List<DhtNode> {
        return findClosestNodes(key, k)
    }
    
    /**
     * Find value or closest nodes for a key.
     */
    fun findValue(key: String?): FindResult {
        // Check if we have the value
        val localValue = get(key)
        if (localValue != null) {
            return FindResult.Found(localValue)
        }
        
        // Return closest nodes
        val closestNodes = findClosestNodes(key, alpha)
        return FindResult.ClosestNodes(closestNodes)
    }
    
    /**
     * Get all known nodes.
     */
    fun getAllNodes(): List<DhtNode> {
        val nodes = mutableListOf<DhtNode>()
        for (bucket in kBuckets) {
            nodes.addAll(synchronized(bucket) { bucket.toList() })
        }
        return nodes
    }
    
    /**
     * Get number of nodes in routing table.
     */
    fun getNodeCount(): Int {
        return kBuckets.sumOf { it.size }
    }
    
    /**
     * Store bridge information for routing.
     */
    fun storeBridgeInfo(bridgeId: String?, clusterId: String?, metadata: ByteArray) {
        // A null bridgeId or clusterId is written as the text "null" by the string template, so
        // findBridges(null) finds records stored with a null cluster.
        val key = "bridge:$bridgeId:$clusterId"
        store(key, metadata)
    }
    
    /**
     * Find bridges for a specific cluster.
     */
    fun findBridges(clusterId: String?): List<String> {
        val bridges = mutableListOf<String>()
        storage.keys.filter { it.startsWith("bridge:") && it.endsWith(":$clusterId") }
            .forEach { key ->
                val value = storage[key]
                if (value != null && !value.isExpired()) {
                    // For a key like "bridge:b1:c1", split gives ["bridge", "b1", "c1"] and index
                    // 1 yields "b1".
                    val bridgeId = key.split(":").getOrNull(1)
                    if (bridgeId != null) {
                        bridges.add(bridgeId)
                    }
                }
            }
        return bridges
    }
    
    /**
     * Refresh all k-buckets by removing stale nodes.
     */
    fun refreshBuckets() {
        for (bucket in kBuckets) {
            synchronized(bucket) {
                // The clock is read again for each node, so the cutoff moves slightly during a
                // long sweep.
                bucket.removeIf { System.currentTimeMillis() - it.lastSeen > NODE_TIMEOUT_MS }
            }
        }
        
        // Clean expired values
        storage.entries.removeIf { it.value.isExpired() }
    }
    
    /**
     * Clear all data.
     */
    fun clear() {
        for (bucket in kBuckets) {
            synchronized(bucket) { bucket.clear() }
        }
        storage.clear()
    }
    
    /**
     * Hash a node ID to a fixed-length identifier.
     */
    private fun hashNodeId(nodeId: String?): ByteArray {
        val digest = MessageDigest.getInstance("SHA-1")
        // A new MessageDigest is obtained per call because instances keep internal state between
        // updates.
        return digest.digest((nodeId ?: "").toByteArray(Charsets.UTF_8))
    }
    
    /**
     * Get the bucket index for a node based on XOR distance.
     */
    private fun getBucketIndex(nodeHash: ByteArray): Int {
        // The index counts the leading zero bits of the XOR: a first byte 0x00 and second byte
        // 0x20 (00100000) give i=1, j=5, so 1*8 + (7-5) = 10; more shared prefix means a higher
        // index.
        val distance = xorBytes(localIdHash, nodeHash)
        
        // Find the first bit that differs
        for (i in distance.indices) {
            if (distance[i].toInt() != 0) {
                for (j in 7 downTo 0) {
                    if ((distance[i].toInt() and (1 shl j)) != 0) {
                        return i * 8 + (7 - j)
                    }
                }
            }
        }
        
        // Same node
        return ID_BITS - 1
    }
    
    /**
     * XOR two byte arrays.
     */
    private fun xorBytes(a: ByteArray, b: ByteArray): ByteArray {
        // Both inputs are 20-byte SHA-1 digests here, so the shorter-length guard never truncates
        // in practice.
        val result = ByteArray(minOf(a.size, b.size))
        for (i in result.indices) {
            result[i] = (a[i].toInt() xor b[i].toInt()).toByte()
        }
        return result
    }
    
    /**
     * Calculate XOR distance between two hashes (simplified to Long).
     */
    private fun xorDistance(a: ByteArray, b: ByteArray): Long {
        val xor = xorBytes(a, b)
        // Use first 8 bytes as Long for comparison
        var distance = 0L
        for (i in 0 until minOf(8, xor.size)) {
            // Masking with 0xFF stops sign extension: byte 0xFF becomes 255 rather than -1, so
            // each byte adds exactly its 8 bits in big-endian order.
            distance = (distance shl 8) or (xor[i].toLong() and 0xFF)
        }
        return distance
    }
}
