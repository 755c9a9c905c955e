/*
 * Chooses Bluetooth LE connection settings for three goals (throughput, balance, low power), asks
 * a `BluetoothGatt` connection to apply them, and tracks per-device link metrics to estimate
 * throughput. Callers first call an `optimizeFor*` method, whose requests are queued by the stack.
 * The results come back through `onMtuChanged` and `onPhyUpdate`, which update the metrics map
 * keyed by device address. `updateConnectionMetrics`, `getMetrics` and `estimateThroughput` only
 * work once `onMtuChanged` has created that device's entry. Both maps are `ConcurrentHashMap`s, so
 * Bluetooth callback threads and caller threads may use them together.
 */
package pro.fenmeto.meshed.transport.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import java.util.concurrent.ConcurrentHashMap
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Optimizes BLE transport for performance, power consumption, and reliability.
 * Manages MTU negotiation, PHY selection, connection parameters, and advertising settings.
 */
class BleOptimizer(private val context: Context) {

    // Optimal MTU values
    companion object {
        /**
         * 23 bytes is the default ATT MTU every LE link starts with; 517 is the largest MTU value
         * Android accepts in `requestMtu`.
         */
        const val MIN_MTU = 23
        const val DEFAULT_MTU = 185
        const val DLE_MTU = 247 // Data Length Extension
        const val EXTENDED_MTU = 517
        
        // PHY types
        const val PHY_LE_1M = 1
        /**
         * These values match the `BluetoothDevice` PHY constants, so `onPhyUpdate` can compare the
         * stack's `txPhy` directly against them.
         */
        const val PHY_LE_2M = 2
        const val PHY_LE_CODED = 3
        
        // Connection parameters
        const val MIN_CONNECTION_INTERVAL = 7.5f // ms
        /**
         * The interval values are kept in each stored profile but are never sent to the stack;
         * only the coarse priority below is requested.
         */
        const val MAX_CONNECTION_INTERVAL = 4000.0f // ms
        const val DEFAULT_INTERVAL_FAST = 15.0f // ms
        const val DEFAULT_INTERVAL_BALANCED = 30.0f // ms
        const val DEFAULT_INTERVAL_LOW_POWER = 100.0f // ms
        
        /**
         * Aliases for the three Android priority levels, the only connection-parameter control the
         * public GATT API offers.
         */
        const val PRIORITY_BALANCED = BluetoothGatt.CONNECTION_PRIORITY_BALANCED
        const val PRIORITY_HIGH = BluetoothGatt.CONNECTION_PRIORITY_HIGH
        const val PRIORITY_LOW_POWER = BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER
        
        /**
         * Slave latency counts how many connection events the peripheral may skip without
         * replying, trading response time for power.
         */
        const val SLAVE_LATENCY_NONE = 0
        const val SLAVE_LATENCY_LOW = 4
        const val SLAVE_LATENCY_HIGH = 20
        
        /**
         * Supervision timeout is how long the link may go silent before it is treated as lost; low
         * power uses the maximum so skipped events do not drop it.
         */
        const val SUPERVISION_TIMEOUT_MIN = 100 // ms
        const val SUPERVISION_TIMEOUT_DEFAULT = 2000 // ms
        const val SUPERVISION_TIMEOUT_MAX = 32000 // ms
    }

    // Connection optimization profiles
    data class ConnectionOptimization(
        val targetMtu: Int,
        val preferredPhy: Int,
        val connectionPriority: Int,
        val connectionInterval: Float,
        val slaveLatency: Int,
        val supervisionTimeout: Int
    )

    // BLE capabilities detection
    data class BleCapabilities(
        val supportsDle: Boolean,
        val supports2MPhy: Boolean,
        val supportsCodedPhy: Boolean,
        val supportsExtendedAdvertising: Boolean,
        val supportsMultipleAdvertisement: Boolean,
        val supportsPeriodicAdvertising: Boolean,
        val maxMtu: Int,
        val maxDataLength: Int,
        val maxAdvertisingDataLength: Int,
        val numberOfAdvertisementSets: Int
    )

    // Connection metrics
    data class ConnectionMetrics(
        val negotiatedMtu: Int,
        val currentPhy: Int,
        val currentDataLength: Int,
        val rssi: Int,
        val throughputBps: Int,
        val packetLossRate: Float,
        val averageLatency: Float
    )

    /**
     * Last profile chosen per device address; a later `optimizeFor*` call for the same address
     * replaces it.
     */
    private val connectionOptimizations = ConcurrentHashMap<String, ConnectionOptimization>()
    /**
     * Observed link state per device address, created only by `onMtuChanged` and then patched with
     * `copy` by the other handlers.
     */
    private val connectionMetrics = ConcurrentHashMap<String, ConnectionMetrics>()

    /**
     * Gets BLE capabilities of the device
     */
    fun getCapabilities(): BleCapabilities {
        /**
         * With no adapter, the fixed legacy capabilities are returned and no feature queries are
         * made.
         */
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return getMinimalCapabilities()
        
        /**
         * Each feature flag needs both an API level high enough to have the query and a true
         * answer from the adapter; `maxMtu` and `maxDataLength` depend only on the API level.
         */
        return BleCapabilities(
            supportsDle = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP,
            supports2MPhy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && 
                adapter.isLe2MPhySupported,
            supportsCodedPhy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && 
                adapter.isLeCodedPhySupported,
            supportsExtendedAdvertising = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && 
                adapter.isLeExtendedAdvertisingSupported,
            supportsMultipleAdvertisement = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && 
                adapter.isMultipleAdvertisementSupported,
            supportsPeriodicAdvertising = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && 
                adapter.isLePeriodicAdvertisingSupported,
            maxMtu = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) EXTENDED_MTU 
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) DLE_MTU 
                    else MIN_MTU,
            maxDataLength = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 251 
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 251 
                    else 20,
            maxAdvertisingDataLength = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                adapter.isLeExtendedAdvertisingSupported) 1650 else 31,
            // Android reports only whether more than one set can advertise at once, not how many,
            // so that case gives the two sets it promises
            numberOfAdvertisementSets = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && 
                adapter.isMultipleAdvertisementSupported) 2 else 1
        )
    }

    /**
     * Gets minimal capabilities when no Bluetooth adapter is available
     */
    private fun getMinimalCapabilities(): BleCapabilities {
        // Legacy-only values: default 23-byte MTU, 20-byte payload and 31-byte legacy advertising
        // data.
        return BleCapabilities(
            supportsDle = false,
            supports2MPhy = false,
            supportsCodedPhy = false,
            supportsExtendedAdvertising = false,
            supportsMultipleAdvertisement = false,
            supportsPeriodicAdvertising = false,
            maxMtu = MIN_MTU,
            maxDataLength = 20,
            maxAdvertisingDataLength = 31,
            numberOfAdvertisementSets = 1
        )
    }

    /**
     * Optimizes connection for maximum throughput
     */
    fun optimizeForThroughput(gatt: BluetoothGatt, deviceAddress: String?): Boolean {
        // A null address returns false before anything is stored or requested.
        val addr = deviceAddress ?: return false
        // Capabilities are re-queried on every call, so the MTU target follows the running API
        // level (517 on API 26 and up).
        val caps = getCapabilities()
        
        // Picks the high-priority, zero-latency profile and uses 2M PHY only when the adapter
        // reports it.
        val optimization = ConnectionOptimization(
            targetMtu = caps.maxMtu,
            preferredPhy = if (caps.supports2MPhy) PHY_LE_2M else PHY_LE_1M,
            connectionPriority = BluetoothGatt.CONNECTION_PRIORITY_HIGH,
            connectionInterval = DEFAULT_INTERVAL_FAST,
            slaveLatency = SLAVE_LATENCY_NONE,
            supervisionTimeout = SUPERVISION_TIMEOUT_DEFAULT
        )
        
        // The profile is stored before any request is sent, so it is recorded even if a request
        // fails.
        connectionOptimizations[addr] = optimization
        
        // Request optimal MTU
        var success = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // `requestMtu` only queues the exchange; the negotiated value arrives later through
            // `onMtuChanged`.
            success = gatt.requestMtu(optimization.targetMtu)
            MeshLogger.d("Requesting MTU ${optimization.targetMtu} for $addr: $success")
        }
        
        // Set connection priority
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // HIGH priority asks the stack for the shortest connection interval, at higher radio
            // power.
            val priorityResult = gatt.requestConnectionPriority(optimization.connectionPriority)
            MeshLogger.d("Setting connection priority HIGH for $addr: $priorityResult")
            // The result is true only if both the MTU and the priority requests were accepted.
            success = success && priorityResult
        }
        
        // Request PHY update (Android 8+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && caps.supports2MPhy) {
            // `setPreferredPhy` returns nothing, so a PHY failure never affects the result; the
            // outcome is reported only through `onPhyUpdate`.
            gatt.setPreferredPhy(
                PHY_LE_2M,
                PHY_LE_2M,
                BluetoothDevice.PHY_OPTION_NO_PREFERRED
            )
            MeshLogger.d("Requesting 2M PHY for $addr")
        }
        
        // True means the requests were queued, not that the link now uses these settings.
        return success
    }

    /**
     * Optimizes connection for a balance between throughput and power
     */
    fun optimizeForBalance(gatt: BluetoothGatt, deviceAddress: String?): Boolean {
        // Same null-address rule as the throughput profile.
        val addr = deviceAddress ?: return false
        
        // The fixed 185-byte MTU and 1M PHY do not depend on capabilities, so this profile gives
        // the same requests on every device.
        val optimization = ConnectionOptimization(
            targetMtu = DEFAULT_MTU,
            preferredPhy = PHY_LE_1M,
            connectionPriority = PRIORITY_BALANCED,
            connectionInterval = DEFAULT_INTERVAL_BALANCED,
            slaveLatency = SLAVE_LATENCY_LOW,
            supervisionTimeout = SUPERVISION_TIMEOUT_DEFAULT
        )
        
        // Overwrites any earlier profile for this address.
        connectionOptimizations[addr] = optimization
        
        var success = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Sends both requests under one version check; the priority request is skipped by `&&`
            // when the MTU request was refused, leaving the old priority in place.
            success = gatt.requestMtu(optimization.targetMtu)
            success = success && gatt.requestConnectionPriority(optimization.connectionPriority)
        }
        
        // True only when both requests were queued.
        return success
    }

    /**
     * Optimizes connection for low power consumption
     */
    fun optimizeForLowPower(gatt: BluetoothGatt, deviceAddress: String?): Boolean {
        // Same null-address rule as the other profiles.
        val addr = deviceAddress ?: return false
        
        // Keeps the 23-byte MTU and picks the longest timeout and highest latency so the
        // peripheral can sleep through most connection events.
        val optimization = ConnectionOptimization(
            targetMtu = MIN_MTU,
            preferredPhy = PHY_LE_CODED,
            connectionPriority = PRIORITY_LOW_POWER,
            connectionInterval = DEFAULT_INTERVAL_LOW_POWER,
            slaveLatency = SLAVE_LATENCY_HIGH,
            supervisionTimeout = SUPERVISION_TIMEOUT_MAX
        )
        
        connectionOptimizations[addr] = optimization
        
        var success = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // No MTU request is sent here, so the link keeps whatever MTU it already negotiated.
            success = gatt.requestConnectionPriority(optimization.connectionPriority)
        }
        
        // Request Coded PHY for power saving
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Coded PHY is asked for on API 26 and up without checking `supportsCodedPhy`; the
            // stack's answer arrives through `onPhyUpdate`.
            gatt.setPreferredPhy(
                BluetoothDevice.PHY_LE_CODED_MASK,
                BluetoothDevice.PHY_LE_CODED_MASK,
                BluetoothDevice.PHY_OPTION_NO_PREFERRED
            )
        }
        
        // Reflects only the priority request, since the PHY request returns no result.
        return success
    }

    /**
     * Handles MTU change callback
     */
    @Synchronized
    fun onMtuChanged(deviceAddress: String?, mtu: Int, status: Int) {
        // Failed MTU exchanges are ignored, so the stored MTU keeps its last good value.
        val addr = deviceAddress ?: return
        if (status == BluetoothGatt.GATT_SUCCESS) {
            MeshLogger.i("MTU changed to $mtu for $addr")
            
            // The first successful MTU change creates the entry with default values: 1M PHY,
            // 20-byte data length and -100 dBm RSSI. Until real RSSI is supplied,
            // `updateConnectionMetrics` will log a weak signal.
            val metrics = connectionMetrics[addr]
                ?: ConnectionMetrics(MIN_MTU, PHY_LE_1M, 20, -100, 0, 0f, 0f)
            
            // Only the MTU field is changed; PHY, RSSI and loss rate carry over.
            connectionMetrics[addr] = metrics.copy(negotiatedMtu = mtu)
            
            // Calculate new throughput estimate
            val throughput = calculateMaxThroughput(mtu, metrics.currentPhy)
            // The estimate uses the PHY stored before this change, e.g. MTU 247 on 1M gives 32533
            // bytes/s, logged as 31 KB/s after integer division.
            MeshLogger.d("Theoretical max throughput: ${throughput / 1024} KB/s")
        }
    }

    /**
     * Handles PHY update callback
     */
    @RequiresApi(Build.VERSION_CODES.O)
    @Synchronized
    fun onPhyUpdate(deviceAddress: String?, txPhy: Int, rxPhy: Int, status: Int) {
        // PHY updates are applied only on success and only to an existing entry, so a PHY change
        // reported before any MTU change is logged but not stored.
        val addr = deviceAddress ?: return
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Only the transmit PHY is named and stored; a different receive PHY is ignored.
            val phyName = when (txPhy) {
                PHY_LE_1M -> "1M"
                PHY_LE_2M -> "2M"
                PHY_LE_CODED -> "Coded"
                else -> "Unknown"
            }
            MeshLogger.i("PHY updated to $phyName for $addr")
            
            // The `let` block runs only when `onMtuChanged` already created metrics for this
            // address.
            connectionMetrics[addr]?.let { metrics ->
                connectionMetrics[addr] = metrics.copy(currentPhy = txPhy)
                
                // Recalculate throughput
                val throughput = calculateMaxThroughput(metrics.negotiatedMtu, txPhy)
                MeshLogger.d("New theoretical max throughput: ${throughput / 1024} KB/s")
            }
        }
    }

    /**
     * Calculates theoretical maximum throughput
     */
    private fun calculateMaxThroughput(mtu: Int, phy: Int): Int {
        // Assumes one packet per 7.5 ms interval (133.33 per second) with 3 bytes of each MTU
        // taken by the ATT header, e.g. (185 - 3) * 133.33 = 24266.67.
        val baseThroughput = (mtu - 3) * (1000 / 7.5) // bytes/sec with 7.5ms interval
        
        // 2M doubles and Coded divides by eight. Any other value, including an unknown PHY, counts
        // as 1M.
        val phyMultiplier = when (phy) {
            PHY_LE_2M -> 2.0
            PHY_LE_CODED -> 0.125 // S=8 coding
            else -> 1.0
        }
        
        // The fraction is dropped by truncation, e.g. 24266.67 becomes 24266.
        return (baseThroughput * phyMultiplier).toInt()
    }

    /**
     * Gets optimal scan settings
     */
    fun getOptimalScanSettings(): ScanSettings {
        // Low-latency scanning is set for every API level; the later blocks only add options that
        // exist on newer APIs.
        val builder = ScanSettings.Builder()
        
        // Base settings for all devices
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        
        // Advanced settings for newer devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Reports every advertisement from every match and lowers the bar for counting a weak
            // or sparse signal as a match.
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            builder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
        }
        
        // PHY settings for Android 8+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Both calls need API 26: non-legacy scanning, and scanning on every PHY the
            // controller supports.
            builder.setLegacy(false) // Also report extended advertisements
            builder.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
        }
        
        return builder.build()
    }

    /**
     * Gets optimal advertise settings
     */
    fun getOptimalAdvertiseSettings(): AdvertiseSettings {
        // Picks the fastest, loudest, connectable advertising without a time limit, trading
        // battery use for discovery speed.
        val builder = AdvertiseSettings.Builder()
        
        // Mode: Low latency for fast discovery
        builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
        
        // TX Power: High
        builder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
        
        // Connectable: Enable for GATT
        builder.setConnectable(true)
        
        // Timeout: Continuous (0 = no timeout)
        builder.setTimeout(0)
        
        // The same settings are built on every call; nothing here depends on the device.
        return builder.build()
    }

    /**
     * Updates connection metrics based on observed performance
     */
    @Synchronized
    fun updateConnectionMetrics(
        deviceAddress: String?,
        rssi: Int? = null,
        packetsTransmitted: Int? = null,
        packetsLost: Int? = null
    ) {
        // Does nothing when the address is null or when no MTU change has been recorded yet.
        val addr = deviceAddress ?: return
        val metrics = connectionMetrics[addr] ?: return
        
        // Updates build on a local copy and are written back once, so each field change is stored
        // together.
        var updated = metrics
        
        rssi?.let { 
            updated = updated.copy(rssi = it)
        }
        
        // The loss rate changes only when both counts are given and at least one packet was sent;
        // otherwise the earlier rate is kept and a zero count cannot divide by zero.
        if (packetsTransmitted != null && packetsLost != null && packetsTransmitted > 0) {
            // The rate is a fraction, e.g. 3 lost of 50 sent gives 0.06, which triggers the
            // warning below.
            val packetLossRate = packetsLost.toFloat() / packetsTransmitted
            updated = updated.copy(packetLossRate = packetLossRate)
        }
        
        // The entry is written back even when neither value changed.
        connectionMetrics[addr] = updated
        
        // Warn about degraded connection quality
        if (updated.packetLossRate > 0.05f) { // >5% packet loss
            // The warning checks the stored rate, so a high rate from an earlier call warns again
            // on each later update.
            MeshLogger.w("High packet loss (${updated.packetLossRate * 100}%) for $addr")
        }
        
        // The check is strict, so exactly -90 dBm does not warn.
        if (updated.rssi < -90) { // Weak signal
            MeshLogger.w("Weak signal (${updated.rssi} dBm) for $addr")
        }
    }

    /**
     * Gets current connection metrics
     */
    fun getMetrics(deviceAddress: String?): ConnectionMetrics? {
        // Returns null for a null address or for a device with no recorded MTU change.
        return deviceAddress?.let { connectionMetrics[it] }
    }

    /**
     * Estimates current throughput for a connection
     */
    fun estimateThroughput(deviceAddress: String?): Int {
        // Returns 0 rather than null for an unknown device, the same value as a link with no
        // throughput.
        val addr = deviceAddress ?: return 0
        val metrics = connectionMetrics[addr] ?: return 0
        
        // Starts from the theoretical figure for the stored MTU and PHY, then scales it down
        // twice.
        val baseThroughput = calculateMaxThroughput(metrics.negotiatedMtu, metrics.currentPhy)
        
        // Adjust for packet loss
        val lossMultiplier = 1.0f - metrics.packetLossRate
        
        // Adjust for signal strength
        val rssiMultiplier = when {
            // Bands are strict lower bounds, e.g. -60 dBm falls in the 0.9 band and -90 dBm falls
            // to 0.3.
            metrics.rssi > -60 -> 1.0f
            metrics.rssi > -70 -> 0.9f
            metrics.rssi > -80 -> 0.7f
            metrics.rssi > -90 -> 0.5f
            else -> 0.3f
        }
        
        // Example: MTU 185 on 1M gives 24266; with 10% loss and -75 dBm, 24266 * 0.9 * 0.7 = 15287
        // after truncation.
        return (baseThroughput * lossMultiplier * rssiMultiplier).toInt()
    }
}
