/*
 * Carries what a node broadcasts after rotating the network key: the new version, an 8-byte key
 * hash for checking, the send time and the sender, but never the key bytes.
 */
package pro.fenmeto.meshed.security

/**
 * Network-wide key rotation announcement.
 *
 * Broadcast to all devices when the network key needs to be rotated.
 */
data class KeyRotationAnnouncement(
    /** Version number of the new key */
    val version: Long,

    /** Hash of the new key for verification */
    val newKeyHash: ByteArray,

    /** Timestamp of the announcement */
    val timestamp: Long,

    /** Device that initiated the rotation */
    val originatorId: String?
) {
    /**
     * Overridden because a data class compares ByteArray fields by reference; here the hash is
     * compared by content.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KeyRotationAnnouncement) return false
        return version == other.version &&
                newKeyHash.contentEquals(other.newKeyHash) &&
                timestamp == other.timestamp &&
                originatorId == other.originatorId
    }

    /**
     * Mirrors equals by hashing array content and using 0 for a null originator.
     */
    override fun hashCode(): Int {
        var result = version.hashCode()
        result = 31 * result + newKeyHash.contentHashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + (originatorId?.hashCode() ?: 0)
        return result
    }
}
