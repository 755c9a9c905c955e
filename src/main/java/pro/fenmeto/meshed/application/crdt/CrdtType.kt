package pro.fenmeto.meshed.application.crdt

/**
 * Base interface for all CRDT types.
 */
interface CrdtType<T : CrdtType<T>> {
    /**
     * Merge this CRDT with another instance of the same type.
     * Returns the merged CRDT.
     */
    fun merge(other: T): T

    /**
     * Get the replica ID for this CRDT instance.
     */
    fun getReplicaId(): String

    /**
     * Serialize this CRDT to bytes.
     */
    fun serialize(): ByteArray
}
