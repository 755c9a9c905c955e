/*
 * Keeps named CRDT instances in a concurrent map, each wrapped in metadata with a creation time, a
 * last-update time and a version counter. Callers register an instance, then call markUpdated
 * after a local change or markMerged after merging remote state, which advances the version and
 * timestamp. Register, unregister, update, merge and clear each push an event onto updateFlow.
 * Queries return copied sets or maps of names and metadata, and exportAll serializes every stored
 * instance.
 */
package pro.fenmeto.meshed.application.crdt

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Registry for managing CRDT instances.
 *
 * Provides storage, discovery, and synchronization for CRDTs.
 */
class CrdtRegistry(
    private val deviceId: String?
) {
    /**
     * Type identifiers for CRDTs.
     */
    enum class CrdtTypeId {
        /**
         * The tag is supplied by the caller at registration and is never checked against the
         * instance's actual class, so listByType and the stats trust it as given.
         */
        G_COUNTER,
        PN_COUNTER,
        LWW_REGISTER,
        OR_SET,
        LWW_MAP
    }

    /**
     * Registry entry with metadata.
     */
    data class CrdtMetadata(
        val name: String?,
        val typeId: CrdtTypeId,
        val crdt: CrdtType<*>,
        val createdAt: Long = System.currentTimeMillis(),
        var lastUpdatedAt: Long = createdAt,
        var version: Long = 0
    )

    /**
     * Keyed by name, so at most one instance exists per name.
     */
    private val registry = ConcurrentHashMap<String, CrdtMetadata>()
    /**
     * Created with no replay, so an event sent with tryEmit reaches only collectors subscribed at
     * that moment; the buffer keeps tryEmit from dropping events while a collector is busy.
     */
    private val _updateFlow = MutableSharedFlow<CrdtUpdateEvent>(extraBufferCapacity = 64)
    val updateFlow: SharedFlow<CrdtUpdateEvent> = _updateFlow.asSharedFlow()

    /**
     * CRDT update event.
     */
    sealed class CrdtUpdateEvent {
        data class Registered(val name: String?, val typeId: CrdtTypeId) : CrdtUpdateEvent()
        data class Unregistered(val name: String?) : CrdtUpdateEvent()
        data class Updated(val name: String?, val version: Long) : CrdtUpdateEvent()
        data class Merged(val name: String?, val localVersion: Long, val remoteVersion: Long) : CrdtUpdateEvent()
    }

    /**
     * Register a CRDT with a name. A null name is ignored.
     */
    fun <T : CrdtType<T>> register(name: String?, crdt: T, typeId: CrdtTypeId) {
        // A null name returns before any map write or event, so nothing is stored and nothing is
        // emitted.
        if (name == null) return
        val metadata = CrdtMetadata(
            name = name,
            typeId = typeId,
            crdt = crdt
        )
        // Registering an existing name replaces its entry, which resets version to 0 and createdAt
        // to now.
        registry[name] = metadata
        _updateFlow.tryEmit(CrdtUpdateEvent.Registered(name, typeId))
    }

    /**
     * Unregister a CRDT by name.
     */
    fun unregister(name: String?) {
        // The Unregistered event is emitted whether or not the name was present.
        if (name == null) return
        registry.remove(name)
        _updateFlow.tryEmit(CrdtUpdateEvent.Unregistered(name))
    }

    /**
     * Check if a CRDT with given name exists.
     */
    fun has(name: String?): Boolean = name != null && registry.containsKey(name)

    /**
     * Get a CRDT by name and type.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : CrdtType<T>> get(name: String?): T? = name?.let { registry[it] }?.crdt as? T

    /**
     * Get CRDT metadata by name.
     */
    fun getMetadata(name: String?): CrdtMetadata? = name?.let { registry[it] }

    /**
     * List all registered CRDT names.
     */
    fun list(): Set<String> = registry.keys.toSet()

    /**
     * List all CRDTs of a specific type.
     */
    fun listByType(typeId: CrdtTypeId): Set<String> =
        registry.filter { it.value.typeId == typeId }.keys.toSet()

    /**
     * Get all CRDT metadata.
     */
    fun getAllMetadata(): Map<String, CrdtMetadata> = registry.toMap()

    /**
     * Update CRDT metadata after modification.
     */
    fun markUpdated(name: String?) {
        name?.let { registry[it] }?.let { metadata ->
            val newVersion = synchronized(metadata) {
                metadata.lastUpdatedAt = System.currentTimeMillis()
                // The event carries the incremented version, so a version of 3 is reported as 4.
                ++metadata.version
            }
            _updateFlow.tryEmit(CrdtUpdateEvent.Updated(name, newVersion))
        }
    }

    /**
     * Mark CRDT as merged with remote version.
     */
    fun markMerged(name: String?, remoteVersion: Long) {
        name?.let { registry[it] }?.let { metadata ->
            val localVersion = synchronized(metadata) {
                val localVersion = metadata.version
                metadata.lastUpdatedAt = System.currentTimeMillis()
                // The new version is one past the larger of the two versions. Local 3 with remote 7
                // gives 8, and local 9 with remote 2 gives 10. The event reports the versions from
                // before the merge.
                metadata.version = maxOf(localVersion, remoteVersion) + 1
                localVersion
            }
            _updateFlow.tryEmit(CrdtUpdateEvent.Merged(name, localVersion, remoteVersion))
        }
    }

    /**
     * Get statistics about registered CRDTs.
     */
    fun getStats(): Map<String, Any> {
        // Only types that have at least one entry appear in the counts.
        val typeDistribution = registry.values.groupingBy { it.typeId }.eachCount()

        return mapOf(
            "totalCrdts" to registry.size,
            "typeDistribution" to typeDistribution,
            "deviceId" to (deviceId ?: ""),
            "crdtNames" to registry.keys.toList()
        )
    }

    /**
     * Get detailed statistics for a specific CRDT, or an empty map if it is not registered.
     */
    fun getCrdtStats(name: String?): Map<String, Any> {
        // A null name falls back to an empty string because the map values are typed Any.
        return name?.let { registry[it] }?.let { metadata ->
            mapOf(
                "name" to (metadata.name ?: ""),
                "type" to metadata.typeId,
                "version" to metadata.version,
                "createdAt" to metadata.createdAt,
                "lastUpdatedAt" to metadata.lastUpdatedAt,
                "age" to (System.currentTimeMillis() - metadata.createdAt)
            )
        } ?: emptyMap()
    }

    /**
     * Clear all CRDTs from registry.
     */
    fun clear() {
        // Names are copied before clearing so that each removed entry still gets its own
        // Unregistered event.
        val names = registry.keys.toList()
        registry.clear()
        names.forEach { name ->
            _updateFlow.tryEmit(CrdtUpdateEvent.Unregistered(name))
        }
    }

    /**
     * Export all CRDTs as serialized data.
     */
    fun exportAll(): Map<String, ByteArray> {
        // Builds a new map with the same keys, and each value is that instance's own serialize
        // output.
        return registry.mapValues { (_, metadata) ->
            metadata.crdt.serialize()
        }
    }

    /**
     * Get CRDTs modified after a given timestamp.
     */
    fun getModifiedAfter(afterTimestamp: Long): Set<String> {
        // The comparison is strict, so an entry updated exactly at afterTimestamp is left out. A
        // never-updated entry is judged by its registration time, since lastUpdatedAt starts equal
        // to createdAt.
        return registry.filter { (_, metadata) ->
            metadata.lastUpdatedAt > afterTimestamp
        }.keys.toSet()
    }
}
