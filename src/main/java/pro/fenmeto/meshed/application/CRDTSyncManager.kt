/*
 * Keeps counter and register CRDTs keyed by id, each with its type and a vector clock, and
 * exchanges their state as encoded sync messages. Local changes go through notifyUpdate, which
 * advances this device's clock entry and hands an encoded message to onSync. Incoming bytes go
 * through processIncoming, which merges the remote state and clock and then calls onUpdate. One
 * mutex guards the three maps; every public suspend function takes it, and the private helpers
 * assume it is already held.
 */
package pro.fenmeto.meshed.application

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Manages registration and synchronization of CRDTs between devices.
 */
class CRDTSyncManager(
    private val deviceId: String?,
    private val syncIntervalMs: Long = 5000,
    private val maxCRDTs: Int = 100,
    private val onSync: (ByteArray) -> Unit
) {
    /**
     * Kotlin's Mutex is not reentrant, so code already inside withLock must call the private
     * helpers directly rather than another locked method, or it would suspend forever.
     */
    private val mutex = Mutex()

    /**
     * Callback for CRDT updates.
     */
    var onUpdate: ((String) -> Unit)? = null
    
    /**
     * The three maps share their keys: register and unregister add or remove an id in all of them
     * together.
     */
    private val crdts = mutableMapOf<String, Any>()  // GCounter, PNCounter or LWWRegister
    private val clocks = mutableMapOf<String, VectorClock>()
    private val types = mutableMapOf<String, CRDTType>()

    /**
     * Size of crdts, written under the mutex and readable without it.
     */
    @Volatile
    private var crdtCount = 0
    
    /**
     * Registers a CRDT for synchronization.
     */
    suspend fun register(id: String?, crdt: Any, type: CRDTType) {
        mutex.withLock {
            if (id != null) {
                // The size check runs before the write, so at capacity even re-registering an
                // existing id throws; below capacity, re-registering replaces the object and
                // restarts its clock.
                if (crdts.size >= maxCRDTs) {
                    throw CRDTError.MaxCRDTsReached
                }
                crdts[id] = crdt
                crdtCount = crdts.size
                types[id] = type
                clocks[id] = VectorClock()
            }
        }
    }
    
    /**
     * Unregisters a CRDT and returns its vector clock, if any.
     */
    suspend fun unregister(id: String?): VectorClock? {
        return mutex.withLock {
            crdts.remove(id)
            crdtCount = crdts.size
            types.remove(id)
            // The last expression, the removed clock, becomes the return value; an unknown or null
            // id yields null.
            clocks.remove(id)
        }
    }
    
    /**
     * Gets a CRDT by ID (type-unsafe, use carefully).
     */
    suspend fun <T> get(id: String?): T? {
        return mutex.withLock {
            // Because of type erasure the cast is not checked here; a wrong T surfaces later as a
            // ClassCastException where the value is used.
            @Suppress("UNCHECKED_CAST")
            crdts[id] as T?
        }
    }
    
    /**
     * Notifies that a CRDT was updated locally.
     * Increments vector clock and broadcasts state.
     */
    suspend fun notifyUpdate(id: String?) {
        mutex.withLock {
            if (id == null) return@withLock
            val clock = clocks[id] ?: return@withLock
            // The clock is advanced before broadcasting so the outgoing message carries the new
            // local event.
            clock.increment(deviceId)
            broadcastStateInternal(id)
        }
    }
    
    /**
     * Broadcasts CRDT state (internal, must be called with mutex held).
     */
    private fun broadcastStateInternal(id: String?) {
        if (id == null) return
        val crdt = crdts[id] ?: return
        val type = types[id] ?: return
        val clock = clocks[id] ?: return
        
        // Only GCounter, PNCounter and LWWRegister are encoded; any other type, or an object that
        // does not match its registered type, sends nothing.
        val state: ByteArray = when (type) {
            CRDTType.G_COUNTER -> (crdt as? GCounter)?.encode()
            CRDTType.PN_COUNTER -> (crdt as? PNCounter)?.encode()
            CRDTType.LWW_REGISTER -> (crdt as? LWWRegister<*>)?.encode()
            else -> null
        } ?: return
        
        val message = CRDTSyncMessage(
            id,
            type,
            state,
            clock.copy(),
            deviceId,
            System.currentTimeMillis()
        )
        
        // onSync runs while the mutex is held, so it must not call back into this manager's locked
        // methods.
        onSync(message.encode())
    }
    
    /**
     * Processes an incoming CRDT sync message.
     */
    suspend fun processIncoming(data: ByteArray, senderId: String?) {
        mutex.withLock {
            val message = CRDTSyncMessage.decode(data) ?: return@withLock
            
            // Ignore our own messages
            if (message.source == deviceId) return@withLock
            
            val crdtId = message.crdtId ?: return@withLock
            
            // Check if we have this CRDT registered
            val localCrdt = crdts[crdtId] ?: return@withLock
            val localClock = clocks[crdtId] ?: return@withLock
            
            // Merge based on vector clock comparison
            if (!message.clock.happenedBefore(localClock)) {
                mergeState(message, localCrdt)
                localClock.merge(message.clock)
                onUpdate?.invoke(crdtId)
            }
        }
    }
    
    /**
     * Merges remote state into local.
     */
    private fun mergeState(message: CRDTSyncMessage, localCrdt: Any) {
        when (message.type) {
            CRDTType.G_COUNTER -> {
                val local = localCrdt as? GCounter ?: return
                val remote = GCounter.decode(message.state)
                local.merge(remote)
            }
            CRDTType.PN_COUNTER -> {
                val local = localCrdt as? PNCounter ?: return
                val remote = PNCounter.decode(message.state)
                local.merge(remote)
            }
            CRDTType.LWW_REGISTER -> {
                // The register decodes with its own decoder, so its value type is the local one
                @Suppress("UNCHECKED_CAST")
                val local = localCrdt as? LWWRegister<Any?> ?: return
                local.merge(local.decode(message.state))
            }
            else -> {}
        }
    }
    
    /**
     * Forces a full sync of all registered CRDTs.
     */
    suspend fun syncAll() {
        mutex.withLock {
            // Makes one onSync call per registered id that can be encoded, in the map's insertion
            // order.
            for (crdtId in crdts.keys) {
                broadcastStateInternal(crdtId)
            }
        }
    }
    
    /**
     * Gets all registered CRDT IDs.
     */
    suspend fun getRegisteredCRDTs(): List<String> {
        return mutex.withLock {
            crdts.keys.toList()
        }
    }
    
    /**
     * Gets the number of registered CRDTs.
     */
    fun getCrdtCount(): Int {
        return crdtCount
    }
}
