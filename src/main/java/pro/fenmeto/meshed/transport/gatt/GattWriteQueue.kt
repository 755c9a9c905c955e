/*
 * Serializes GATT characteristic writes per peer address. Callers enqueue byte arrays keyed by
 * address, then call processPending with a connection, which polls one payload and starts a write.
 * The caller must call onWriteComplete from the GATT write callback; it clears that address's
 * in-progress flag and drives the next poll. Two concurrent maps share state by address: FIFO
 * payload queues, and an AtomicBoolean that stays true from a started write until its completion
 * is reported.
 */
package pro.fenmeto.meshed.transport.gatt

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import pro.fenmeto.meshed.utils.MeshLogger
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Queue for writing data to GATT characteristics for multiple BLE peers.
 *
 * This class manages write queue for each peer address separately
 * so that concurrent writing to multiple devices is possible.
 */
class GattWriteQueue(
    private val serviceUuid: UUID = MESH_SERVICE_UUID,
    private val characteristicUuid: UUID = MESH_DATA_CHARACTERISTIC_UUID,
) {
    // Queue for each peer
    private val pendingWrites = ConcurrentHashMap<String, LinkedBlockingQueue<ByteArray>>()

    // Flag indicating whether a write is in progress for each address
    private val writeInProgress = ConcurrentHashMap<String, AtomicBoolean>()

    /**
     * Holds a single callback taking (address, success). It fires after each completed write and
     * also on every early failure, so a payload can report false without a write ever reaching the
     * peer.
     */
    private var writeCompleteListener: ((String, Boolean) -> Unit)? = null

    companion object {
        /**
         * Mesh service UUID
         */
        val MESH_SERVICE_UUID: UUID = UUID.fromString("00001234-0000-1000-8000-00805f9b34fb")

        /**
         * Data characteristic UUID (for writing messages)
         */
        val MESH_DATA_CHARACTERISTIC_UUID: UUID = UUID.fromString("00001235-0000-1000-8000-00805f9b34fb")
    }

    /**
     * Adds data to the write queue for the specified device.
     *
     * @param address Peer address
     * @param data Data to write
     */
    fun enqueue(
        address: String?,
        data: ByteArray,
    ) {
        // A null address drops the data silently; nothing is queued.
        val addr = address ?: return
        // The queue is created on the first payload for an address and reused after that, so
        // payloads for one address keep their insertion order.
        val queue = pendingWrites.getOrPut(addr) { LinkedBlockingQueue() }
        // A LinkedBlockingQueue built with no capacity is effectively unbounded, so this offer
        // does not reject data.
        queue.offer(data)
        MeshLogger.d("GattWriteQueue: Enqueued ${data.size} bytes for $addr (queue size: ${queue.size})")
    }

    /**
     * Processes pending write requests for the specified GATT connection.
     *
     * This method takes the next piece of data from the queue and initiates
     * writing to the GATT characteristic.
     *
     * @param gatt BluetoothGatt connection to write to
     */
    fun processPending(gatt: BluetoothGatt) {
        // The device address is the key for both maps, so it must match the string given to
        // enqueue.
        val address = gatt.device.address

        // Check if writing is already in progress
        var inProgress = writeInProgress.getOrPut(address) { AtomicBoolean(false) }
        // While a write is outstanding this returns at once, and the queue moves again only from
        // onWriteComplete, so each address has at most one write in flight.
        if (!inProgress.compareAndSet(false, true)) {
            MeshLogger.d("GattWriteQueue: Write already in progress for $address, skipping")
            return
        }

        // Get queue for this address
        val queue = pendingWrites[address] ?: run {
            inProgress.set(false)
            return
        }

        // Get next piece of data
        val data = queue.poll()
        // poll has already removed the head; null means nothing is waiting for this address.
        if (data == null) {
            MeshLogger.d("GattWriteQueue: Queue empty for $address")
            inProgress.set(false)
            return
        }

        val service = gatt.getService(serviceUuid)
        // The payload polled above is not put back, so with the service missing it is lost and the
        // listener gets false.
        if (service == null) {
            MeshLogger.w("GattWriteQueue: Service $serviceUuid not found for $address")
            inProgress.set(false)
            writeCompleteListener?.invoke(address, false)
            return
        }

        val characteristic = service.getCharacteristic(characteristicUuid)
        // The same applies when the characteristic is missing: the polled payload is lost and the
        // listener gets false.
        if (characteristic == null) {
            MeshLogger.w("GattWriteQueue: Characteristic $characteristicUuid not found for $address")
            inProgress.set(false)
            writeCompleteListener?.invoke(address, false)
            return
        }

        try {
            characteristic.value = data
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT

            // The flag turns true before the write starts, so a completion callback that comes
            // at once, inside writeCharacteristic, is what clears it.
            inProgress.set(true)
            val success = gatt.writeCharacteristic(characteristic)
            if (success) {
                MeshLogger.d("GattWriteQueue: Writing ${data.size} bytes to $address (${queue.size} remaining in queue)")
            } else {
                MeshLogger.w("GattWriteQueue: Failed to initiate write for $address")
                inProgress.set(false)
                // A refused write drops its payload, reports false, then recurses. Each call
                // consumes one item, so with three queued payloads all refused there are three
                // false reports, and the queue ends empty.
                writeCompleteListener?.invoke(address, false)
                // Try processing next in queue
                processPending(gatt)
            }
        } catch (e: Exception) {
            // After an exception the flag is cleared but no further item is polled until
            // processPending is called again.
            MeshLogger.e("GattWriteQueue: Exception writing to $address", e)
            inProgress.set(false)
            writeCompleteListener?.invoke(address, false)
        }
    }

    /**
     * Called when a write operation completes.
     *
     * @param gatt BluetoothGatt connection
     * @param success true if write succeeded, false otherwise
     */
    fun onWriteComplete(
        gatt: BluetoothGatt,
        success: Boolean,
    ) {
        val address = gatt.device.address
        // The flag must be cleared before processPending below, otherwise its in-progress check
        // would skip the next payload.
        writeInProgress[address]?.set(false)

        // The listener hears about this write before the next one is started.
        writeCompleteListener?.invoke(address, success)

        // Both branches keep draining the queue; a failed payload is not retried.
        if (success) {
            MeshLogger.d("GattWriteQueue: Write completed for $address")
            // Process next in queue
            processPending(gatt)
        } else {
            MeshLogger.w("GattWriteQueue: Write failed for $address")
            // Try next anyway
            processPending(gatt)
        }
    }

    /**
     * Clears the write queue for the specified device.
     *
     * @param address Device address
     */
    fun clearQueue(address: String?) {
        if (address == null) return
        // The flag is removed too, so a later processPending creates a fresh false flag even if a
        // write was still outstanding.
        pendingWrites.remove(address)
        writeInProgress.remove(address)
        MeshLogger.d("GattWriteQueue: Cleared queue for $address")
    }

    /**
     * Clears all write queues.
     */
    fun clearAllQueues() {
        // The keys are copied first so that clearQueue removes entries from a fixed snapshot.
        val addresses = pendingWrites.keys.toList()
        addresses.forEach { clearQueue(it) }
        MeshLogger.d("GattWriteQueue: Cleared all queues")
    }

    /**
     * Returns queue size for the specified device.
     *
     * @param address Device address
     * @return Number of items in queue, or 0 if nothing found
     */
    fun queueSize(address: String?): Int =
        if (address == null) {
            // A null address counts as zero, the same as an address that has never been queued.
            0
        } else {
            (pendingWrites[address]?.size ?: 0)
        }

    /**
     * Checks if writing is in progress for the specified device.
     *
     * @param address Device address
     * @return true if writing is in progress
     */
    fun isWriteInProgress(address: String?): Boolean =
        if (address == null) {
            // A null address or an unknown one both read as not writing.
            false
        } else {
            (writeInProgress[address]?.get() ?: false)
        }

    /**
     * Returns the total number of items in all queues.
     */
    fun totalPending(): Int = pendingWrites.values.sumOf { it.size }

    /**
     * Sets a listener that will be called when a write completes.
     *
     * @param listener Callback: (address, success) -> Unit
     */
    fun setWriteCompleteListener(listener: (String, Boolean) -> Unit) {
        // This replaces any earlier listener; only one is kept.
        writeCompleteListener = listener
    }

    /**
     * Returns the current queue size for each address.
     */
    fun getQueueState(): Map<String, Int> = pendingWrites.mapValues { it.value.size }
}
