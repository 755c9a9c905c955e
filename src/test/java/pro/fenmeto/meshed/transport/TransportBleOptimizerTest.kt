/*
 * Drives BleOptimizer over a Robolectric-shadowed GATT link and checks what it negotiates, stores
 * and estimates. connect() enables the shadow adapter with 2M PHY support. It opens the link with
 * a callback that hands each MTU and PHY result to the optimizer under the device address, so
 * every metrics lookup below uses that same address. The first test runs the throughput, low-power
 * and balanced profiles in that order on one link, each starting from the metrics the previous one
 * left. The other tests cover capability reporting and the refusal and failure paths.
 */
package pro.fenmeto.meshed.transport

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.le.ScanSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pro.fenmeto.meshed.transport.ble.BleOptimizer

/** BleOptimizer on a GATT link whose callbacks the user forwards to it, as the class expects. */
@RunWith(RobolectricTestRunner::class)
class TransportBleOptimizerTest {

    /**
     * Address of the shadow remote device. The callback reports results under gatt.device.address,
     * which is this string, so it is also the metrics key.
     */
    private val address = "00:11:22:33:44:55"

    private fun connect(optimizer: BleOptimizer): BluetoothGatt {
        val app = RuntimeEnvironment.getApplication()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // The adapter is enabled before connectGatt, and 2M PHY support is set so getCapabilities
        // reports supports2MPhy.
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setIsLe2MPhySupported(true)
        // Both overrides pass the status through, so the optimizer can tell failed results from
        // granted ones, as the failed MTU change in the last test shows.
        val callback = object : BluetoothGattCallback() {
            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) =
                optimizer.onMtuChanged(gatt.device.address, mtu, status)
            override fun onPhyUpdate(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) =
                optimizer.onPhyUpdate(gatt.device.address, txPhy, rxPhy, status)
        }
        return adapter.getRemoteDevice(address).connectGatt(app, false, callback)
    }

    @Test
    fun optimizerNegotiatesProfilesAndEstimatesThroughput() {
        val optimizer = BleOptimizer(RuntimeEnvironment.getApplication())
        val gatt = connect(optimizer)

        val caps = optimizer.getCapabilities()
        assertTrue(caps.supports2MPhy)
        assertEquals(517, caps.maxMtu)

        // Throughput: MTU 517 and the 2M PHY, granted by the stack through the callbacks
        assertTrue(optimizer.optimizeForThroughput(gatt, address))
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, shadowOf(gatt).connectionPriority)
        // Metrics exist here because the shadow answered the MTU and PHY requests through the
        // forwarded callbacks.
        val metrics = optimizer.getMetrics(address)!!
        assertEquals(517, metrics.negotiatedMtu)
        assertEquals(BleOptimizer.PHY_LE_2M, metrics.currentPhy)
        // (517 - 3) * 1000 / 7.5 * 2 = 137066 bytes/s, scaled by 0.3 for the unknown (-100 dBm) signal
        assertEquals(41119, optimizer.estimateThroughput(address))

        // 10% loss at -75 dBm scales it by 0.9 and 0.7
        optimizer.updateConnectionMetrics(address, rssi = -75, packetsTransmitted = 50, packetsLost = 5)
        // The loss rate is packetsLost / packetsTransmitted: 5 / 50 = 0.1.
        assertEquals(0.1f, optimizer.getMetrics(address)!!.packetLossRate, 1e-6f)
        // 137066 × 0.9 × 0.7 = 86351.6 is kept as the integer 86351, just as 137066 × 0.3 =
        // 41119.8 became 41119 above.
        assertEquals(86351, optimizer.estimateThroughput(address))

        // Low power: coded PHY (the shadow reports the requested PHY mask back), the negotiated MTU stays
        assertTrue(optimizer.optimizeForLowPower(gatt, address))
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER, shadowOf(gatt).connectionPriority)
        assertEquals(BluetoothDevice.PHY_LE_CODED_MASK, optimizer.getMetrics(address)!!.currentPhy)
        assertEquals(517, optimizer.getMetrics(address)!!.negotiatedMtu)

        // Balanced: MTU 185
        assertTrue(optimizer.optimizeForBalance(gatt, address))
        assertEquals(185, optimizer.getMetrics(address)!!.negotiatedMtu)

        // Scan and advertise settings take no link or address, so they are checked once at the
        // end.
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, optimizer.getOptimalScanSettings().scanMode)
        assertTrue(optimizer.getOptimalAdvertiseSettings().isConnectable)
    }

    /**
     * Extended advertising is on and multiple advertisement is off, so the data length follows
     * extended advertising while the set count stays at one; a large byte length does not raise
     * the set count.
     */
    @Test
    fun capabilitiesCountAdvertisementSetsNotAdvertisingBytes() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setIsLeExtendedAdvertisingSupported(true)
        shadowOf(adapter).setIsMultipleAdvertisementSupported(false)

        val caps = BleOptimizer(RuntimeEnvironment.getApplication()).getCapabilities()
        assertEquals(1650, caps.maxAdvertisingDataLength)
        assertEquals(1, caps.numberOfAdvertisementSets)
    }

    @Test
    fun optimizerRefusesUnknownLinksAndKeepsMetricsOnFailedCallbacks() {
        val optimizer = BleOptimizer(RuntimeEnvironment.getApplication())
        val gatt = connect(optimizer)

        // A null address is refused, so the estimate is 0 and no metrics exist for the link.
        assertFalse(optimizer.optimizeForThroughput(gatt, null))
        assertEquals(0, optimizer.estimateThroughput(address))
        assertNull(optimizer.getMetrics(address))

        // A PHY update before any MTU change is not stored; a failed MTU change keeps the old value
        optimizer.onPhyUpdate(address, BleOptimizer.PHY_LE_2M, BleOptimizer.PHY_LE_2M, BluetoothGatt.GATT_SUCCESS)
        assertNull(optimizer.getMetrics(address))
        // A successful MTU change is the first event that creates a metrics entry, here with 247.
        optimizer.onMtuChanged(address, 247, BluetoothGatt.GATT_SUCCESS)
        optimizer.onMtuChanged(address, 100, BluetoothGatt.GATT_FAILURE)
        assertEquals(247, optimizer.getMetrics(address)!!.negotiatedMtu)

        // A refused priority request makes the balanced profile report failure
        shadowOf(gatt).setRequestConnectionPriorityResult(false)
        // The balanced profile returns false when the priority request is refused, even though the
        // link and address are known.
        assertFalse(optimizer.optimizeForBalance(gatt, address))
    }
}
