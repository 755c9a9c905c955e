/*
 * Wraps another ClusterResolver and keeps its non-null answers in a concurrent map keyed by node
 * ID, each stamped with the time it was stored. resolveCluster serves a stored answer until it is
 * older than cacheExpiry, then asks the delegate again and overwrites the entry. When the map is
 * full, the entry with the smallest timestamp is dropped before a new one is added. invalidate,
 * invalidateAll and cleanupExpired remove entries on request, and getCacheStats reports on the map
 * without changing it.
 */
package pro.fenmeto.meshed.routing.hierarchical

import java.util.concurrent.ConcurrentHashMap

import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Caching cluster resolver that evicts the oldest entry when full.
 *
 * Provides performance improvement by caching resolution results
 * and implementing cache invalidation strategies.
 *
 * **Features:**
 * - Oldest-entry eviction policy
 * - Configurable cache size limit
 * - Time-based entry expiry
 * - Cache statistics tracking
 *
 * @property delegate Underlying cluster resolver
 * @property maxCacheSize Maximum number of cached entries
 * @property cacheExpiry Time-to-live for cache entries in milliseconds
 */
class CachingClusterResolver(
    private val delegate: ClusterResolver,
    private val maxCacheSize: Int = DEFAULT_MAX_CACHE_SIZE,
    private val cacheExpiry: Long = DEFAULT_CACHE_EXPIRY_MS
) : ClusterResolver {

    // Cache: nodeId → (clusterId, timestamp)
    private val cache = ConcurrentHashMap<String, CacheEntry>()

    /**
     * Resolve node to cluster with caching.
     *
     * @param nodeId Node identifier
     * @return Cluster identifier or null
     */
    override fun resolveCluster(nodeId: String?): String? {
        // A null ID skips both the cache and the delegate, since ConcurrentHashMap cannot hold
        // null keys.
        if (nodeId == null) return null

        // Check cache first
        val cached = cache[nodeId]
        // An expired entry is not removed here; it stays until it is overwritten below or removed
        // by cleanupExpired.
        if (cached != null && !cached.isExpired(cacheExpiry)) {
            MeshLogger.d("Hierarchical: Cache hit for $nodeId → ${cached.clusterId}")
            return cached.clusterId
        }

        // Cache miss or expired - resolve
        val resolved = delegate.resolveCluster(nodeId)

        // Null results are never cached, so a node the delegate cannot resolve reaches the
        // delegate on every call.
        if (resolved != null) {
            // Evict old entries if at capacity
            if (cache.size >= maxCacheSize) {
                // Eviction runs before the insert: with maxCacheSize 1000 and 1000 entries, one
                // entry is dropped and the new one brings the size back to 1000.
                evictOldest()
            }

            // Overwrites any expired entry for this node, which refreshes its timestamp.
            cache[nodeId] = CacheEntry(
                clusterId = resolved,
                timestamp = System.currentTimeMillis()
            )

            MeshLogger.d("Hierarchical: Cached resolution $nodeId → $resolved")
        }

        return resolved
    }

    /**
     * Invalidate cache entry for a node.
     *
     * Call this when node's cluster assignment changes.
     *
     * @param nodeId Node to invalidate
     */
    fun invalidate(nodeId: String?) {
        if (nodeId == null) return
        // remove returns the old value, so the log line appears only when an entry existed.
        cache.remove(nodeId)?.let {
            MeshLogger.d("Hierarchical: Invalidated cache for $nodeId")
        }
    }

    /**
     * Clear entire cache.
     *
     * Call this when partition changes significantly.
     */
    fun invalidateAll() {
        // The size is read before clearing so the log can report how many entries were dropped.
        val size = cache.size
        cache.clear()
        if (size > 0) {
            MeshLogger.d("Hierarchical: Cleared cache ($size entries)")
        }
    }

    /**
     * Get cache statistics.
     *
     * @return Cache statistics including size, expired count and max size
     */
    fun getCacheStats(): CacheStats {
        // Expired entries are still included in size, so size minus expiredCount gives the live
        // entries.
        val expired = cache.values.count { it.isExpired(cacheExpiry) }
        return CacheStats(
            size = cache.size,
            expiredCount = expired,
            maxSize = maxCacheSize
        )
    }

    /**
     * Remove expired entries from cache.
     *
     * Call periodically to free memory.
     *
     * @return Number of entries removed
     */
    fun cleanupExpired(): Int {
        // filterValues copies the matching entries first, then each key is removed, and the copy's
        // size is what is returned.
        val expired = cache.filterValues { it.isExpired(cacheExpiry) }
        expired.keys.forEach { cache.remove(it) }

        if (expired.isNotEmpty()) {
            MeshLogger.d("Hierarchical: Cleaned up ${expired.size} expired cache entries")
        }

        return expired.size
    }

    /**
     * Evict the entry that was cached earliest.
     */
    private fun evictOldest() {
        // Hits never update the timestamp, so this picks the entry stored earliest, not the one
        // least recently used, after scanning every entry.
        val oldest = cache.entries.minByOrNull { it.value.timestamp }
        if (oldest != null) {
            cache.remove(oldest.key)
            MeshLogger.d("Hierarchical: Evicted oldest cache entry ${oldest.key}")
        }
    }

    /**
     * Defaults are 1000 entries and an expiry of 60,000 ms.
     */
    companion object {
        /**
         * Default maximum cache size.
         */
        const val DEFAULT_MAX_CACHE_SIZE = 1000

        /**
         * Default cache expiry time in milliseconds (1 minute).
         */
        const val DEFAULT_CACHE_EXPIRY_MS = 60_000L
    }
}
