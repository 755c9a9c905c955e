/*
 * Wraps BLE GATT client work for mesh peers: connecting, MTU negotiation, chunked writes and
 * reassembly of incoming notifications. The connection manager's callbacks drive the flow. A
 * CONNECTED state launches MTU negotiation, which records an MTU and then starts service
 * discovery, and discovery flushes any writes queued meanwhile. Outgoing data is split by the
 * chunking protocol at the device's stored MTU and pushed through the write queue, which is fed
 * each write-complete callback. Per-device state lives in the chunk buffer, write queue,
 * negotiator and MTU manager, and disconnect clears all four.
 */
package pro.fenmeto.meshed.transport.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import pro.fenmeto.meshed.protocol.MtuManager
import pro.fenmeto.meshed.transport.gatt.ConnectionState
import pro.fenmeto.meshed.transport.gatt.GattChunkingProtocol
import pro.fenmeto.meshed.transport.gatt.GattConnectionManager
import pro.fenmeto.meshed.transport.gatt.GattWriteQueue
import pro.fenmeto.meshed.transport.gatt.MtuNegotiator
import pro.fenmeto.meshed.utils.MeshLogger

class GattClient(
    private val context: Context,
    private val connectionManager: GattConnectionManager,
    private val mtuNegotiator: MtuNegotiator,
    private val chunkingProtocol: GattChunkingProtocol,
    private val writeQueue: GattWriteQueue,
    private val mtuManager: MtuManager
) {
    /**
     * SupervisorJob keeps one failed connect or negotiation coroutine from cancelling the others,
     * and the IO dispatcher keeps this work off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var onDataReceived: ((String, ByteArray) -> Unit)? = null
    private var onConnectionStateChanged: ((String, Int) -> Unit)? = null
    private var onMtuNegotiated: ((String, Int) -> Unit)? = null

    init {
        setupListeners()
    }

    /**
     * Returns at once; the outcome arrives later through the connection state listener, and a
     * failed connect is only logged.
     */
    fun connect(device: BluetoothDevice) {
        val address = device.address

        // MTU negotiation is started from the connection state listener
        scope.launch {
            val result = connectionManager.connect(device)

            result.onFailure { error ->
                MeshLogger.e("GattClient: Connection failed for $address", error)
            }
        }
    }

    /**
     * Clearing the chunk buffer, write queue and negotiator state means a later reconnection
     * starts with no half-reassembled message, stale writes or completed negotiation carried over.
     */
    fun disconnect(deviceAddress: String?) {
        if (deviceAddress == null) return

        connectionManager.disconnect(deviceAddress)
        chunkingProtocol.clearBuffer(deviceAddress)
        writeQueue.clearQueue(deviceAddress)
        mtuNegotiator.reset(deviceAddress)
        mtuManager.updateMtu(deviceAddress, 23)
    }

    fun disconnectAll() {
        val devices = connectionManager.getConnectedDevices()
        for (deviceAddress in devices) {
            disconnect(deviceAddress)
        }
    }

    /**
     * Does not wait for negotiation: chunks are sized from whatever MTU the MTU manager holds at
     * this moment, even if negotiation has not finished. When no GATT handle exists yet, the
     * chunks stay queued until the services-discovered callback processes them.
     */
    fun send(deviceAddress: String?, data: ByteArray) {
        if(deviceAddress==null) return
        if (!mtuNegotiator.isNegotiationComplete(deviceAddress)) {
            MeshLogger.w("GattClient: MTU negotiation not complete for $deviceAddress, queuing message")
        }

        val mtu = mtuManager.getMtu(deviceAddress)
        val chunks = chunkingProtocol.chunk(data, mtu)

        for (chunk in chunks) {
            writeQueue.enqueue(deviceAddress, chunk)
        }

        connectionManager.getGatt(deviceAddress)?.let { gatt ->
            writeQueue.processPending(gatt)
        }
    }

    /**
     * Each device is chunked at its own stored MTU, so the same data may split into a different
     * number of chunks per peer.
     */
    fun broadcast(data: ByteArray) {
        for (deviceAddress in connectionManager.getConnectedDevices()) {
            send(deviceAddress, data)
        }
    }

    fun isConnected(deviceAddress: String?): Boolean {
        if (deviceAddress==null) return false
        return connectionManager.getConnectionState(deviceAddress) ==
                ConnectionState.CONNECTED
    }

    fun isMtuNegotiated(deviceAddress: String?): Boolean {
        if (deviceAddress==null) return false
        return mtuNegotiator.isNegotiationComplete(deviceAddress)
    }

    fun getNegotiatedMtu(deviceAddress: String?): Int {
        // 23 is the default ATT MTU from the Bluetooth specification, matching the fallback stored
        // when negotiation fails.
        if (deviceAddress==null) return 23
        return mtuManager.getMtu(deviceAddress)
    }

    fun setDataReceivedListener(listener: (String, ByteArray) -> Unit) {
        this.onDataReceived = listener
    }

    fun setConnectionStateListener(listener: (String, Int) -> Unit) {
        this.onConnectionStateChanged = listener
    }

    fun setMtuNegotiatedListener(listener: (String, Int) -> Unit) {
        this.onMtuNegotiated = listener
    }

    private fun setupListeners() {
        connectionManager.setConnectionStateListener { deviceAddress, state ->
            onConnectionStateChanged?.invoke(deviceAddress, state.toBluetoothState())

            if (state == ConnectionState.CONNECTED) {
                connectionManager.getGatt(deviceAddress)?.let { gatt ->
                    scope.launch {
                        negotiateMtu(gatt, deviceAddress)
                    }
                }
            }
        }

        // MTU answers reach the negotiator, which resumes the negotiateMtu call waiting for them.
        connectionManager.setMtuChangedListener { deviceAddress, mtu, status ->
            mtuNegotiator.onMtuChanged(deviceAddress, mtu, status)
        }

        connectionManager.setServicesDiscoveredListener { gatt ->
            writeQueue.processPending(gatt)
        }

        // The write result is handed back so the queue can move on from its outstanding write for
        // that device.
        connectionManager.setCharacteristicWriteListener { deviceAddress, success ->
            connectionManager.getGatt(deviceAddress)?.let { gatt ->
                writeQueue.onWriteComplete(gatt, success)
            }
        }

        connectionManager.setCharacteristicChangedListener { deviceAddress, value ->
            val message = chunkingProtocol.processChunk(deviceAddress, value)
            if (message != null) {
                onDataReceived?.invoke(deviceAddress, message)
            }
        }
    }

    private suspend fun negotiateMtu(gatt: BluetoothGatt, deviceAddress: String?) {
        if (deviceAddress==null) return

        val result = mtuNegotiator.negotiateMtu(gatt, deviceAddress)

        // Both branches store an MTU, notify the listener and start service discovery. As a
        // result, queued writes are flushed after discovery whether or not negotiation succeeded.
        if (result.isSuccess) {
            val mtu = result.getOrNull()!!
            mtuManager.updateMtu(deviceAddress, mtu)
            onMtuNegotiated?.invoke(deviceAddress, mtu)

            MeshLogger.i("GattClient: MTU negotiated to $mtu for $deviceAddress")

            gatt.discoverServices()
        } else if (result.isFailure) {
            val error = result.exceptionOrNull()
            MeshLogger.w("GattClient: MTU negotiation failed for $deviceAddress: $error")

            val fallbackMtu = 23
            mtuManager.updateMtu(deviceAddress, fallbackMtu)
            onMtuNegotiated?.invoke(deviceAddress, fallbackMtu)

            gatt.discoverServices()
        }
    }
}

/**
 * Translates the internal state enum to BluetoothProfile constants for the Int-based public
 * connection listener.
 */
private fun ConnectionState.toBluetoothState(): Int {
    return when (this) {
        ConnectionState.DISCONNECTED -> android.bluetooth.BluetoothProfile.STATE_DISCONNECTED
        ConnectionState.CONNECTING -> android.bluetooth.BluetoothProfile.STATE_CONNECTING
        ConnectionState.CONNECTED -> android.bluetooth.BluetoothProfile.STATE_CONNECTED
        ConnectionState.DISCONNECTING -> android.bluetooth.BluetoothProfile.STATE_DISCONNECTING
    }
}
