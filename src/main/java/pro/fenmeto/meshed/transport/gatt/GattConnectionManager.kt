/*
 * Opens and tracks BLE GATT links keyed by device address, using two concurrent maps: one for the
 * live BluetoothGatt handle and one for the last known ConnectionState. connect() registers a
 * callback object for that device and stores the handle at once, but the state moves to CONNECTED,
 * DISCONNECTED and so on only when the platform calls back. Disconnecting takes two steps:
 * disconnect() asks the stack to drop the link, and the STATE_DISCONNECTED callback then removes
 * the handle through cleanupConnection() and closes it. Listeners set through the setters receive
 * state changes, discovered services, MTU exchanges, write results and notified values, each
 * tagged with the device address.
 */
package pro.fenmeto.meshed.transport.gatt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import java.util.concurrent.ConcurrentHashMap
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Manages GATT connections to Bluetooth devices.
 *
 * This class handles:
 * - Connection lifecycle (connect/disconnect)
 * - Connection state tracking per device
 * - GATT callbacks for connection and service discovery
 * - Connection pooling and reuse
 */
class GattConnectionManager(private val context: Context) {

    /**
     * Holds a handle from the moment a connection attempt starts until the disconnect callback, so
     * an entry here does not mean the link is up; connect() checks it to return the existing
     * handle instead of opening a second one.
     */
    private val connections = ConcurrentHashMap<String, BluetoothGatt>()
    /**
     * Outlives the handle: cleanupConnection() removes the entry from connections but writes
     * DISCONNECTED here, so getConnectionState() and getConnectedDevices() read this map rather
     * than connections.
     */
    private val connectionStates = ConcurrentHashMap<String, ConnectionState>()

    // Callbacks
    private var connectionStateListener: ((String, ConnectionState) -> Unit)? = null
    /**
     * Invoked only after a successful discovery, which this class starts itself when a link
     * reports STATE_CONNECTED with GATT_SUCCESS.
     */
    private var servicesDiscoveredListener: ((BluetoothGatt) -> Unit)? = null
    /**
     * Receives the raw bytes from either onCharacteristicChanged override; the two-argument
     * override forwards only below API 33.
     */
    private var characteristicChangedListener: ((String, ByteArray) -> Unit)? = null
    /**
     * Receives the address and whether the status was GATT_SUCCESS; the characteristic itself is
     * not passed on.
     */
    private var characteristicWriteListener: ((String, Boolean) -> Unit)? = null
    /**
     * Receives the address, the MTU and the GATT status of each MTU exchange.
     */
    private var mtuChangedListener: ((String, Int, Int) -> Unit)? = null

    /**
     * Connects to a GATT server.
     *
     * @param device Bluetooth device to connect to
     * @return Result containing BluetoothGatt instance or error
     */
    fun connect(device: BluetoothDevice): Result<BluetoothGatt> {
        // Serves as the key for both maps and is captured by the callback created below, so every
        // event for this device updates the same entries.
        val address = device.address

        // Check if already connected
        connections[address]?.let {
            MeshLogger.d("GattConnectionManager: Already connected to $address")
            // Returns the stored handle whatever its state, so a second call made while still
            // connecting yields the same object.
            return Result.success(it)
        }

        // Set before the platform call so readers see CONNECTING during the attempt; both failure
        // paths below reset it to DISCONNECTED.
        connectionStates[address] = ConnectionState.CONNECTING

        return try {
            // On API 23 and later the transport is forced to LE, and autoConnect false makes this
            // a direct attempt; the older overload takes no transport argument.
            val gatt = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                device.connectGatt(
                    context,
                    false, // autoConnect
                    createGattCallback(address),
                    BluetoothDevice.TRANSPORT_LE
                )
            } else {
                device.connectGatt(context, false, createGattCallback(address))
            }

            // A null return is reported as ConnectionFailed, and no handle is stored.
            if (gatt == null) {
                connectionStates[address] = ConnectionState.DISCONNECTED
                return Result.failure(
                    GattException(GattError.ConnectionFailed("Failed to initiate GATT connection"))
                )
            }

            // Success here only means the attempt has started; CONNECTED is set later in
            // onConnectionStateChange, so callers should wait for the state listener before using
            // the handle.
            connections[address] = gatt
            MeshLogger.i("GattConnectionManager: Initiated connection to $address")
            Result.success(gatt)
        } catch (e: Exception) {
            connectionStates[address] = ConnectionState.DISCONNECTED
            MeshLogger.e("GattConnectionManager: Connection failed for $address", e)
            // An exception without a message becomes the reason "Unknown error".
            Result.failure(GattException(GattError.ConnectionFailed(e.message ?: "Unknown error")))
        }
    }

    /**
     * Disconnects from a GATT server.
     *
     * @param deviceAddress Device address to disconnect
     */
    fun disconnect(deviceAddress: String?) {
        if (deviceAddress == null) return

        val gatt = connections[deviceAddress]
        if (gatt != null && connectionStates[deviceAddress] == ConnectionState.CONNECTING) {
            // A pending attempt may never get a disconnect callback, so it is closed here.
            gatt.disconnect()
            cleanupConnection(deviceAddress)
            connectionStateListener?.invoke(deviceAddress, ConnectionState.DISCONNECTED)
            gatt.close()
            MeshLogger.i("GattConnectionManager: Cancelled pending connection to $deviceAddress")
        } else if (gatt != null) {
            // For a link that is up, the handle is not removed here; removal and close() happen in
            // the STATE_DISCONNECTED callback, so the entry stays until the platform confirms.
            connectionStates[deviceAddress] = ConnectionState.DISCONNECTING
            gatt.disconnect()
            MeshLogger.i("GattConnectionManager: Disconnecting from $deviceAddress")
        } else {
            MeshLogger.w("GattConnectionManager: Cannot disconnect, not connected to $deviceAddress")
        }
    }

    /**
     * Disconnects all active connections.
     */
    fun disconnectAll() {
        // Copies the keys so the loop runs over a fixed list even if callbacks remove entries
        // meanwhile; handles that are still connecting are included, because connections holds
        // them too.
        val addresses = connections.keys.toList()
        MeshLogger.i("GattConnectionManager: Disconnecting from ${addresses.size} devices")
        addresses.forEach { disconnect(it) }
    }

    /**
     * Gets the connection state for a device.
     *
     * @param address Device address
     * @return Current connection state
     */
    fun getConnectionState(address: String?): ConnectionState {
        // Null and unknown addresses both read as DISCONNECTED, so a device that was never seen
        // looks the same as a closed one.
        if (address == null) return ConnectionState.DISCONNECTED
        return connectionStates[address] ?: ConnectionState.DISCONNECTED
    }

    /**
     * Gets the BluetoothGatt instance for a device (if connected).
     *
     * @param address Device address
     * @return BluetoothGatt instance or null
     */
    fun getGatt(address: String?): BluetoothGatt? {
        if (address == null) return null
        return connections[address]
    }

    /**
     * Gets all connected devices.
     *
     * @return List of device addresses
     */
    fun getConnectedDevices(): List<String> {
        // Filters the state map, so a device whose handle is still CONNECTING or DISCONNECTING is
        // left out.
        return connectionStates.filter { it.value == ConnectionState.CONNECTED }.keys.toList()
    }

    /**
     * Sets listener for connection state changes.
     *
     * @param listener Callback invoked when connection state changes
     */
    fun setConnectionStateListener(listener: (deviceAddress: String, state: ConnectionState) -> Unit) {
        // Only one listener is kept; each setter call replaces the previous one.
        this.connectionStateListener = listener
    }

    /**
     * Sets listener for when services are discovered.
     *
     * @param listener Callback invoked when GATT services are discovered
     */
    fun setServicesDiscoveredListener(listener: (BluetoothGatt) -> Unit) {
        this.servicesDiscoveredListener = listener
    }

    /**
     * Sets listener for characteristic value changes.
     *
     * @param listener Callback invoked when characteristic value changes
     */
    fun setCharacteristicChangedListener(listener: (deviceAddress: String, value: ByteArray) -> Unit) {
        this.characteristicChangedListener = listener
    }

    /**
     * Sets listener for characteristic write completion.
     *
     * @param listener Callback invoked when characteristic write completes
     */
    fun setCharacteristicWriteListener(listener: (deviceAddress: String, success: Boolean) -> Unit) {
        this.characteristicWriteListener = listener
    }

    /**
     * Sets listener for MTU exchange results.
     *
     * @param listener Callback invoked when the MTU request is answered
     */
    fun setMtuChangedListener(listener: (deviceAddress: String, mtu: Int, status: Int) -> Unit) {
        this.mtuChangedListener = listener
    }

    /**
     * Cleans up a connection.
     */
    internal fun cleanupConnection(deviceAddress: String?) {
        if (deviceAddress == null) return
        // Removes the handle without closing it; the disconnect callback calls close() right after
        // this.
        connections.remove(deviceAddress)
        connectionStates[deviceAddress] = ConnectionState.DISCONNECTED
        MeshLogger.d("GattConnectionManager: Cleaned up connection for $deviceAddress")
    }

    /**
     * Creates a GATT callback for a specific device.
     */
    private fun createGattCallback(deviceAddress: String?): BluetoothGattCallback {
        // A new callback object is made for each connect() call and closes over the address, so
        // every event maps to that device's entries; with a null address, only logging and calls
        // on gatt run.
        return object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                // Status is checked only before service discovery; any STATE_CONNECTED marks the
                // device CONNECTED and notifies the listener.
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        MeshLogger.i("GattConnectionManager: Connected to $deviceAddress (status=$status)")
                        deviceAddress?.let { addr ->
                            connectionStates[addr] = ConnectionState.CONNECTED
                            connectionStateListener?.invoke(addr, ConnectionState.CONNECTED)
                        }

                        // Discover services
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // Discovery starts automatically, so servicesDiscoveredListener fires
                            // without the caller requesting it.
                            gatt.discoverServices()
                        }
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        MeshLogger.i("GattConnectionManager: Disconnected from $deviceAddress (status=$status)")
                        // The maps are updated before the listener runs, so a listener calling
                        // getConnectionState() sees DISCONNECTED; close() comes last, after the
                        // listener has been told.
                        cleanupConnection(deviceAddress)
                        deviceAddress?.let { addr ->
                            connectionStateListener?.invoke(addr, ConnectionState.DISCONNECTED)
                        }
                        gatt.close()
                    }
                    BluetoothProfile.STATE_CONNECTING -> {
                        // Intermediate states only mirror the platform value into the map and the
                        // listener; no handle is added or removed.
                        deviceAddress?.let { addr ->
                            connectionStates[addr] = ConnectionState.CONNECTING
                            connectionStateListener?.invoke(addr, ConnectionState.CONNECTING)
                        }
                    }
                    BluetoothProfile.STATE_DISCONNECTING -> {
                        deviceAddress?.let { addr ->
                            connectionStates[addr] = ConnectionState.DISCONNECTING
                            connectionStateListener?.invoke(addr, ConnectionState.DISCONNECTING)
                        }
                    }
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                // A failed discovery is only logged; no listener hears of it, so the device stays
                // CONNECTED with no services reported.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    MeshLogger.d("GattConnectionManager: Services discovered for $deviceAddress")
                    servicesDiscoveredListener?.invoke(gatt)
                } else {
                    MeshLogger.w("GattConnectionManager: Service discovery failed for $deviceAddress (status=$status)")
                }
            }

            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
                deviceAddress?.let { addr ->
                    mtuChangedListener?.invoke(addr, mtu, status)
                }
            }

            override fun onCharacteristicWrite(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int
            ) {
                // Any status other than GATT_SUCCESS counts as failure; the listener gets only
                // this boolean.
                val success = status == BluetoothGatt.GATT_SUCCESS
                if (success) {
                    MeshLogger.d("GattConnectionManager: Write successful for $deviceAddress")
                } else {
                    MeshLogger.w("GattConnectionManager: Write failed for $deviceAddress (status=$status)")
                }
                deviceAddress?.let { addr ->
                    characteristicWriteListener?.invoke(addr, success)
                }
            }

            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                value: ByteArray
            ) {
                // Only the byte count is logged, not the content.
                MeshLogger.d("GattConnectionManager: Characteristic changed for $deviceAddress (${value.size} bytes)")
                deviceAddress?.let { addr ->
                    characteristicChangedListener?.invoke(addr, value)
                }
            }

            // Legacy callback for Android < 13 (API 33)
            @Deprecated("Deprecated in Java")
            @Suppress("DEPRECATION")
            override fun onCharacteristicChanged(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic
            ) {
                // Below API 33 this form forwards characteristic.value; from API 33 the
                // three-argument override above does the forwarding, so each notification reaches
                // the listener through only one path.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    deviceAddress?.let { addr ->
                        characteristicChangedListener?.invoke(addr, characteristic.value)
                    }
                }
            }
        }
    }
}
