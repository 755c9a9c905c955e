/*
 * Runs a Bluetooth LE GATT server with one mesh service and advertises it as connectable, so
 * nearby peers can connect and write to it. Writes to the data characteristic go to the chunking
 * protocol, keyed by the writer's address, and only fully rebuilt messages reach the listener. A
 * disconnect drops that device's partial message, and stop drops every partial message. start does
 * nothing unless the adapter exists and is enabled; after stop, start can build a fresh server.
 */
package pro.fenmeto.meshed.transport.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import java.util.UUID
import pro.fenmeto.meshed.transport.gatt.GattChunkingProtocol

class GattService(private val context: Context) {

    private val bluetoothAdapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
    private var gattServer: BluetoothGattServer? = null
    private var advertiser: BluetoothLeAdvertiser? = null
    /**
     * Stays null until setDataReceivedListener runs; a message completed before then is dropped,
     * because the safe call skips it.
     */
    private var onDataReceived: ((ByteArray) -> Unit)? = null
    // Writes arrive as chunks with their header; each writer's message is rebuilt before delivery
    private val chunkingProtocol = GattChunkingProtocol()

    companion object {
        // Custom UUIDs for mesh protocol
        val MESH_SERVICE_UUID: UUID = UUID.fromString("00001234-0000-1000-8000-00805f9b34fb")
        // Public, so code outside this class can name the same characteristic.
        val MESH_DATA_CHARACTERISTIC_UUID: UUID = UUID.fromString("00001235-0000-1000-8000-00805f9b34fb")
    }

    private val gattServerCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            super.onConnectionStateChange(device, status, newState)
            when (newState) {
                BluetoothGatt.STATE_CONNECTED -> {
                    // Device connected
                }
                BluetoothGatt.STATE_DISCONNECTED -> {
                    // A message cut off by the disconnect is dropped, so its frames never join a later one
                    chunkingProtocol.clearBuffer(device.address)
                }
            }
        }

        override fun onCharacteristicReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic
        ) {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic)
            // Every read gets success with an empty value at offset 0, whatever offset was asked,
            // so data flows only inward through writes.
            gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, byteArrayOf())
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray
        ) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value)

            if (characteristic.uuid == MESH_DATA_CHARACTERISTIC_UUID) {
                // processChunk yields null until a writer's message is complete, so the listener
                // fires once per message, not once per chunk. Writes to any other characteristic
                // are ignored here but still acknowledged below.
                chunkingProtocol.processChunk(device.address, value)?.let { onDataReceived?.invoke(it) }
            }

            // The acknowledgement is sent whether or not the chunk completed a message, so a
            // writer waiting for a response can send its next chunk.
            if (responseNeeded) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
            }
        }
    }

    private val advertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            super.onStartSuccess(settingsInEffect)
            // Advertising started successfully
        }

        override fun onStartFailure(errorCode: Int) {
            super.onStartFailure(errorCode)
            // Advertising failed
        }
    }

    fun start(deviceId: String?) {
        // Returns quietly, with no server and no advertising, so the caller gets no signal that
        // start did nothing.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
            return
        }

        // Create GATT service
        val service = BluetoothGattService(
            MESH_SERVICE_UUID,
            BluetoothGattService.SERVICE_TYPE_PRIMARY
        )

        // Create characteristic
        val characteristic = BluetoothGattCharacteristic(
            MESH_DATA_CHARACTERISTIC_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ or
                BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_READ or
                BluetoothGattCharacteristic.PERMISSION_WRITE
        )

        // The characteristic is attached before the service goes to the server, so the published
        // service already contains it.
        service.addCharacteristic(characteristic)

        // Start GATT server
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager
        // If openGattServer yields null, the safe calls skip addService, and stop later has
        // nothing to close.
        gattServer = bluetoothManager.openGattServer(context, gattServerCallback)
        gattServer?.addService(service)

        // Start advertising
        startAdvertising(deviceId)
    }

    fun stop() {
        // Advertising stops before the server closes, then the buffers are cleared. The listener
        // is kept, so a later start delivers to it again.
        advertiser?.stopAdvertising(advertiseCallback)
        gattServer?.close()
        chunkingProtocol.clearAllBuffers()
        advertiser = null
        gattServer = null
    }

    fun setDataReceivedListener(listener: (ByteArray) -> Unit) {
        onDataReceived = listener
    }

    private fun startAdvertising(deviceId: String?) {
        // This stays null when there is no adapter or it gives no advertiser, and then
        // startAdvertising below is skipped.
        advertiser = bluetoothAdapter?.bluetoothLeAdvertiser

        // A timeout of 0 keeps advertising on until stop. It is connectable, so scanners can open
        // the GATT server.
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setConnectable(true)
            .setTimeout(0)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .build()

        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(true)
            .addServiceUuid(android.os.ParcelUuid(MESH_SERVICE_UUID))
            // Scanners name the node by this mesh id, the id that sends and routers use
            .addServiceData(android.os.ParcelUuid(MESH_SERVICE_UUID), deviceId.orEmpty().toByteArray(Charsets.UTF_8))
            .build()

        // Success or failure comes back later through advertiseCallback, whose handlers take no
        // action, so a failure goes unnoticed here.
        advertiser?.startAdvertising(settings, data, advertiseCallback)
    }
}
