/*
 * Bundles a network key, a device key and an optional device ID as one value. equals and hashCode
 * compare the key arrays by content instead of by reference, so two instances holding identical
 * key bytes are equal.
 */
package pro.fenmeto.meshed.security

/**
 * Keys and device ID handed over during provisioning.
 */
data class ProvisioningData(
    val networkKey: ByteArray,
    val deviceKey: ByteArray,
    val deviceId: String?,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProvisioningData) return false
        return networkKey.contentEquals(other.networkKey) &&
            deviceKey.contentEquals(other.deviceKey) &&
            deviceId == other.deviceId
    }

    override fun hashCode(): Int {
        var result = networkKey.contentHashCode()
        result = 31 * result + deviceKey.contentHashCode()
        result = 31 * result + (deviceId?.hashCode() ?: 0)
        return result
    }
}
