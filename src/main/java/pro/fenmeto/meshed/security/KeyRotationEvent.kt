/*
 * Describes one applied network key change for the KeyRotation listener, holding hashes of the old
 * and new keys rather than the keys.
 */
package pro.fenmeto.meshed.security

/**
 * Event emitted when keys are rotated.
 */
data class KeyRotationEvent(
    /** Type of key that was rotated */
    val type: KeyRotationType,

    /** Hash of the old key (if available) */
    val oldKeyHash: ByteArray?,

    /** Hash of the new key */
    val newKeyHash: ByteArray,

    /** Version number */
    val version: Long
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KeyRotationEvent) return false
        return type == other.type &&
                (oldKeyHash?.contentEquals(other.oldKeyHash) ?: (other.oldKeyHash == null)) &&
                newKeyHash.contentEquals(other.newKeyHash) &&
                version == other.version
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        // A null old hash contributes 0, consistent with equals treating two nulls as equal.
        result = 31 * result + (oldKeyHash?.contentHashCode() ?: 0)
        result = 31 * result + newKeyHash.contentHashCode()
        result = 31 * result + version.hashCode()
        return result
    }
}
