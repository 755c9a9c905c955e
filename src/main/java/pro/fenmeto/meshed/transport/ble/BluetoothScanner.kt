/*
 * Runs a BLE scan for mesh-service advertisers whose power profile follows the battery mode, and
 * turns scan results into Node records keyed by device address. Every result, single or batched,
 * goes through handleScanResult. The first result for an address creates a node and later ones
 * refresh its lastSeen time; every result notifies the listener. stopScan releases the scanner but
 * keeps the discovered map.
 */
package pro.fenmeto.meshed.transport.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import pro.fenmeto.meshed.config.BatteryMode
import pro.fenmeto.meshed.core.Node

/**
 * Bluetooth LE scanner for discovering nearby nodes.
 * Implements battery-aware scanning with different modes.
 */
class BluetoothScanner(
    private val context: Context,
    private var batteryMode: BatteryMode = BatteryMode.BALANCED
) {
    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private var scanner: BluetoothLeScanner? = null
    /**
     * Entries are never removed, so getDiscoveredNodes returns every device seen since
     * construction, across stop and start.
     */
    private val discoveredDevices: MutableMap<String, Node> = mutableMapOf()
    private var onNodeDiscovered: ((Node) -> Unit)? = null
    private var onScanFailure: ((Int) -> Unit)? = null

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            handleScanResult(result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            super.onBatchScanResults(results)
            results.forEach { handleScanResult(it) }
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            // ALREADY_STARTED means this callback's scan is still running and reporting.
            if (errorCode != SCAN_FAILED_ALREADY_STARTED) onScanFailure?.invoke(errorCode)
        }
    }

    /**
     * Only startScan reads the mode, so a change takes effect on the next scan, not on one already
     * running.
     */
    fun setBatteryMode(mode: BatteryMode) {
        batteryMode = mode
    }

    fun startScan() {
        // With no adapter or Bluetooth off the call returns silently and scanner stays null, which
        // makes stopScan a no-op.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            return
        }

        scanner = bluetoothAdapter.bluetoothLeScanner

        val scanMode = when (batteryMode) {
            BatteryMode.ULTRA_LOW -> ScanSettings.SCAN_MODE_LOW_POWER
            BatteryMode.BALANCED -> ScanSettings.SCAN_MODE_BALANCED
            BatteryMode.PERFORMANCE -> ScanSettings.SCAN_MODE_LOW_LATENCY
        }

        val settings = ScanSettings.Builder()
            .setScanMode(scanMode)
            .apply {
                // On API 23 and above, ULTRA_LOW also asks for FIRST_MATCH callbacks, which report
                // a device once when first matched; other modes report every advertisement.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setCallbackType(
                        when (batteryMode) {
                            BatteryMode.ULTRA_LOW -> ScanSettings.CALLBACK_TYPE_FIRST_MATCH
                            else -> ScanSettings.CALLBACK_TYPE_ALL_MATCHES
                        }
                    )
                }
            }
            .build()

        // Only devices advertising the mesh service are reported and become Nodes.
        val filters = listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(GattService.MESH_SERVICE_UUID)).build())
        scanner?.startScan(filters, settings, scanCallback)
    }

    fun stopScan() {
        scanner?.stopScan(scanCallback)
        scanner = null
    }

    fun setNodeDiscoveredListener(listener: (Node) -> Unit) {
        this.onNodeDiscovered = listener
    }

    fun setScanFailedListener(listener: (Int) -> Unit) {
        this.onScanFailure = listener
    }

    fun getDiscoveredNodes(): List<Node> = discoveredDevices.values.toList()

    private fun handleScanResult(result: ScanResult) {
        val device = result.device
        val address = device.address
        // A mesh node is named by the mesh id in its advertised service data; one without it by
        // its device name, and unnamed ones as "Unknown", so several can share that name while
        // differing by address.
        val name = result.scanRecord?.getServiceData(ParcelUuid(GattService.MESH_SERVICE_UUID))
            ?.toString(Charsets.UTF_8) ?: device.name ?: "Unknown"

        // Check if we already discovered this device
        val existingNode = discoveredDevices[address]
        // Repeat sightings store a copy with a fresh lastSeen. Every sighting is announced, so a
        // peer is found again after the transport restarts or its link drops.
        if (existingNode != null) {
            // Update last seen time
            discoveredDevices[address] = existingNode.copy(lastSeen = System.currentTimeMillis())
        } else {
            // New device discovered
            val node = Node(name, address, System.currentTimeMillis())
            discoveredDevices[address] = node
        }
        onNodeDiscovered?.invoke(discoveredDevices.getValue(address))
    }

    fun isBluetoothAvailable(): Boolean {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled
    }
}
