package pro.fenmeto.meshed.testutil

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the radio between BLE nodes that share Robolectric's one Bluetooth adapter, and nothing
 * more: a node's own advertisement reaches a chosen peer's running scan as a scan result, the GATT
 * link the peer then dials comes up (it offers the services the node's GATT server hosts, and
 * answers the MTU request unless [answerMtu] is false), and each chunk a client writes is handed to
 * the node's GATT server as a write from the client's address, in order, on one radio thread.
 * Every chunk that crosses is kept in [frames].
 *
 * Use: enable() (adapter on, Bluetooth permissions granted), start each node with
 * `station(node, "00:00:00:00:00:0A") { node.start() }`, then `discover(listener, advertiser)` or
 * `link(a, b)` (both ways); close() at the end.
 */
class BleRadio(private val answerMtu: Boolean = true) {

    /** One chunk on the air, from a client's address to a node's GATT server. */
    data class Frame(val from: String, val to: String, val bytes: ByteArray)

    /** A started node: its made-up address, its running scan, its advertisement and its GATT server. */
    class Station(
        val address: String,
        val scanCallback: ScanCallback,
        val advertisement: AdvertiseData,
        val server: BluetoothGattServer,
        val name: String?,
    )

    val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    val frames = CopyOnWriteArrayList<Frame>()
    private val air = Executors.newSingleThreadExecutor()
    private var linkUp: CountDownLatch? = null
    private var mtuAsked: CountDownLatch? = null

    fun enable() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.ACCESS_FINE_LOCATION,
        )
    }

    /** Starts a node (whatever [start] does) and finds its scan, advertisement and GATT server. */
    fun station(node: Any, address: String, start: () -> Unit): Station {
        start()
        return Station(
            address,
            find(node, ScanCallback::class.java)!!,
            shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData,
            find(node, BluetoothGattServer::class.java)!!,
            adapter.name,
        )
    }

    /** The advertisement of [advertiser] reaches the scan of [listener]; the link it dials comes up. */
    fun discover(listener: Station, advertiser: Station) {
        check(listener.scanCallback in shadowOf(adapter.bluetoothLeScanner).scanCallbacks) { "not scanning" }
        val device = adapter.getRemoteDevice(advertiser.address)
        val dialed = CountDownLatch(1)
        val linkUp = CountDownLatch(1).also { this.linkUp = it }
        val mtuAsked = CountDownLatch(1).also { this.mtuAsked = it }
        var gatt: BluetoothGatt? = null
        shadowOf(device).setGattConnectionInterceptor { newGatt ->
            gatt = newGatt
            wire(newGatt, listener, advertiser)
            dialed.countDown()
        }
        val record = ScanRecord.parseFromBytes(encode(advertiser.advertisement, advertiser.name))
        listener.scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, record, -50, System.nanoTime()))
        check(dialed.await(5, TimeUnit.SECONDS)) { "${listener.address} did not dial ${advertiser.address}" }
        // The dialer stores the handle once connectGatt returns; the link is announced until its
        // MTU request shows that the dialer took it up.
        for (attempt in 1..50) {
            shadowOf(gatt!!).notifyConnection(advertiser.address)
            if (mtuAsked.await(100, TimeUnit.MILLISECONDS)) break
        }
        if (answerMtu) check(linkUp.await(5, TimeUnit.SECONDS)) { "link to ${advertiser.address} not up" }
    }

    /** Both nodes hear each other and dial each other. */
    fun link(a: Station, b: Station) {
        discover(a, b)
        discover(b, a)
    }

    /** A frame from any address (a device outside the mesh too) to a node's GATT server. */
    fun transmit(from: String, to: Station, bytes: ByteArray) {
        air.execute {
            frames += Frame(from, to.address, bytes)
            val characteristic = to.server.services.first().characteristics.first()
            shadowOf(to.server).notifyOnCharacteristicWriteRequest(
                adapter.getRemoteDevice(from), 0, characteristic, false, true, 0, bytes,
            )
        }
    }

    /** Waits until every frame handed to the air so far has been received. */
    fun settle() {
        air.submit {}.get(5, TimeUnit.SECONDS)
    }

    fun close() {
        air.shutdownNow()
    }

    private fun wire(gatt: BluetoothGatt, from: Station, to: Station) {
        val hosted = to.server.services.first()
        shadowOf(gatt).addDiscoverableService(
            BluetoothGattService(hosted.uuid, hosted.type).apply {
                hosted.characteristics.forEach { addCharacteristic(BluetoothGattCharacteristic(it.uuid, it.properties, it.permissions)) }
            },
        )
        val inner = shadowOf(gatt).gattCallback
        var mtuDone = false
        shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                inner.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                inner.onServicesDiscovered(gatt, status)
                if (mtuDone) linkUp?.countDown()
            }

            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
                mtuAsked?.countDown()
                if (!answerMtu) return
                inner.onMtuChanged(gatt, mtu, status)
                mtuDone = true
            }

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                transmit(from.address, to, characteristic.value.copyOf())
                inner.onCharacteristicWrite(gatt, characteristic, status)
            }
        })
    }

    companion object {
        /** The advertisement as bytes on the air (flags, 16-bit service UUIDs, service data, name). */
        fun encode(data: AdvertiseData, name: String?): ByteArray {
            val out = ByteArrayOutputStream()
            fun field(type: Int, bytes: ByteArray) {
                out.write(bytes.size + 1)
                out.write(type)
                out.write(bytes)
            }
            fun uuid16(uuid: ParcelUuid): ByteArray {
                val short = (uuid.uuid.mostSignificantBits shr 32).toInt()
                return byteArrayOf(short.toByte(), (short shr 8).toByte())
            }
            field(0x01, byteArrayOf(0x06))
            data.serviceUuids.orEmpty().forEach { field(0x03, uuid16(it)) }
            data.serviceData.orEmpty().forEach { (uuid, bytes) -> field(0x16, uuid16(uuid) + bytes) }
            if (data.includeDeviceName && name != null) field(0x09, name.toByteArray())
            return out.toByteArray()
        }

        /** The first object of [type] held (up to three fields deep) by the node's own classes. */
        fun <T> find(root: Any, type: Class<T>): T? {
            var level = listOf(root)
            repeat(4) {
                val next = mutableListOf<Any>()
                for (obj in level) {
                    if (type.isInstance(obj)) return type.cast(obj)
                    if (!obj.javaClass.name.startsWith("pro.fenmeto")) continue
                    generateSequence<Class<*>>(obj.javaClass) { it.superclass }.takeWhile { it.name.startsWith("pro.fenmeto") }
                        .flatMap { it.declaredFields.asSequence() }
                        .filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) && !it.type.isPrimitive }
                        .mapNotNull { it.isAccessible = true; it.get(obj) }
                        .forEach { next += it }
                }
                level = next
            }
            return null
        }
    }
}
