/*
 * Holds one device's symmetric keys in memory: a single network key, application keys by ID and
 * device keys by peer ID, plus a set of trusted device IDs. Generated keys are 16 bytes from one
 * SecureRandom and replace any earlier entry. Setters and trust calls skip null IDs, while
 * generateDeviceKey throws on them. Provisioning links the parts: one side bundles its network key
 * and a fresh device key, and the receiver stores both and marks that ID trusted.
 */
package pro.fenmeto.meshed.security

import java.security.SecureRandom
import pro.fenmeto.meshed.security.SecurityManager.ApplicationKey
import pro.fenmeto.meshed.security.SecurityManager.DeviceKey
import pro.fenmeto.meshed.security.SecurityManager.NetworkKey

/**
 * Key store for managing encryption keys at all hierarchy levels.
 *
 * Manages:
 * - Network key (shared by all devices)
 * - Application keys (per application ID)
 * - Device keys (per device ID)
 */
class KeyStore(
    private val deviceId: String?,
    initialNetworkKey: ByteArray? = null
) {

    // Network-wide key (shared by all devices)
    private var networkKey: NetworkKey? = initialNetworkKey?.let { NetworkKey(it) }

    // Application-specific keys: applicationId -> key
    private val applicationKeys = mutableMapOf<String, ApplicationKey>()

    // Device-to-device keys: deviceId -> key
    // Note: Map key is device ID (object identifier), not a cryptographic key
    private val deviceKeys = mutableMapOf<String, DeviceKey>()

    // Trusted devices
    private val trustedDevices = mutableSetOf<String>()

    private val secureRandom = SecureRandom()

    /**
     * Sets the network-wide key.
     *
     * @param key Symmetric key for network level
     */
    fun setNetworkKey(key: ByteArray) {
        // Wraps the given array with no length check, replacing any previous network key.
        networkKey = NetworkKey(key)
    }

    /**
     * Gets the network-wide key.
     */
    fun getNetworkKey(): NetworkKey? = networkKey

    /**
     * Generates a new network key.
     *
     * @return 16-byte symmetric key
     */
    fun generateNetworkKey(): NetworkKey {
        val key = ByteArray(16)
        secureRandom.nextBytes(key)
        networkKey = NetworkKey(key)
        // The !! cannot fail, since networkKey was assigned on the line above.
        return networkKey!!
    }

    // ===== Application Keys =====

    /**
     * Sets an application-specific key.
     *
     * @param appId Application identifier
     * @param key Symmetric key for application level
     */
    fun setApplicationKey(appId: String?, key: ByteArray) {
        appId?.let {
            applicationKeys[it] = ApplicationKey(key)
        }
    }

    /**
     * Gets an application-specific key.
     *
     * @param appId Application identifier
     * @return Symmetric key or null if not set
     */
    fun getApplicationKey(appId: String?): ApplicationKey? {
        // A null appId finds nothing, since no null key is ever stored, so this returns null.
        return applicationKeys[appId]
    }

    /**
     * Gets the first available application key.
     *
     * @return First application key or null if none set
     */
    fun getFirstApplicationKey(): ApplicationKey? {
        // mutableMapOf keeps insertion order, so this is the key of the earliest application ID
        // added; overwriting that ID keeps its position, and an empty map gives null.
        return applicationKeys.values.firstOrNull()
    }

    /**
     * Generates a new application key.
     *
     * @param appId Application identifier
     * @return 16-byte symmetric key, or an empty key if appId is null
     */
    fun generateApplicationKey(appId: String?): ApplicationKey {
        if (appId == null) {
            // A null ID returns a zero-length key that is not stored.
            return ApplicationKey(ByteArray(0))
        }
        val key = ByteArray(16)
        secureRandom.nextBytes(key)
        val appKey = ApplicationKey(key)
        applicationKeys[appId] = appKey
        return appKey
    }

    // ===== Device Keys =====

    /**
     * Sets a device-to-device key.
     *
     * @param targetDeviceId Target device identifier
     * @param key Symmetric key for device level
     */
    fun setDeviceKey(targetDeviceId: String?, key: ByteArray) {
        targetDeviceId?.let {
            deviceKeys[it] = DeviceKey(key)
        }
    }

    /**
     * Gets a device-to-device key.
     *
     * @param targetDeviceId Target device identifier
     * @return Symmetric key or null if not set
     */
    fun getDeviceKey(targetDeviceId: String?): DeviceKey? {
        return deviceKeys[targetDeviceId]
    }

    /**
     * Generates a new device-to-device key.
     *
     * @param targetDeviceId Target device identifier
     * @return 16-byte symmetric key
     */
    fun generateDeviceKey(targetDeviceId: String?): DeviceKey {
        // Unlike the setters, a null ID throws IllegalArgumentException instead of being ignored;
        // this also applies to generateProvisioning when this store's deviceId is null.
        require(targetDeviceId != null) { "Device ID cannot be null" }
        val key = ByteArray(16)
        secureRandom.nextBytes(key)
        val deviceKey = DeviceKey(key)
        // Replaces any existing key for this peer without returning the old one.
        deviceKeys[targetDeviceId] = deviceKey
        return deviceKey
    }

    // ===== Trust Management =====

    /**
     * Adds a device to the trusted list.
     *
     * @param deviceId Device identifier
     */
    fun trustDevice(deviceId: String?) {
        deviceId?.let { trustedDevices.add(it) }
    }

    /**
     * Removes a device from the trusted list.
     *
     * @param deviceId Device identifier
     */
    fun untrustDevice(deviceId: String?) {
        // Removing trust also drops the peer's device key, so trusting it again does not restore
        // that key; a null ID changes nothing.
        trustedDevices.remove(deviceId)
        deviceKeys.remove(deviceId)
    }

    /**
     * Checks if a device is trusted.
     *
     * @param deviceId Device identifier
     * @return true if device is trusted
     */
    fun isDeviceTrusted(deviceId: String?): Boolean = deviceId in trustedDevices

    /**
     * Generates provisioning data for onboarding a new device.
     *
     * @return ProvisioningData containing network key and device key
     */
    fun generateProvisioning(): ProvisioningData {
        // Reuses the current network key if one exists, otherwise creates and stores one.
        val netKey = networkKey ?: generateNetworkKey()
        // Keyed by this store's own deviceId, so each call replaces the device key generated by
        // the previous call.
        val devKey = generateDeviceKey(deviceId)
        return ProvisioningData(
            networkKey = netKey.bytes,
            deviceKey = devKey.bytes,
            deviceId = deviceId
        )
    }

    /**
     * Applies provisioning data from another device.
     *
     * @param data Provisioning data received during onboarding
     */
    fun applyProvisioning(data: ProvisioningData) {
        // Overwrites any existing network key unconditionally and does not touch any KeyRotation
        // version counter.
        setNetworkKey(data.networkKey)
        setDeviceKey(data.deviceId, data.deviceKey)
        // With a null deviceId in the data, only the network key is applied.
        trustDevice(data.deviceId)
    }
}
