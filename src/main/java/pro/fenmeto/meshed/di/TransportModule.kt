/*
 * Registers the Transports that MeshNetwork picks by config.transportType: "ble", "hybrid" and
 * "wifiDirect". Each is a factory taking the device id String as its parameter, so every
 * MeshNetwork gets its own radio stack; the BLE parts share the MtuManager single of
 * protocolModule.
 */
package pro.fenmeto.meshed.di

import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module
import pro.fenmeto.meshed.transport.Transport
import pro.fenmeto.meshed.transport.ble.BleTransport
import pro.fenmeto.meshed.transport.ble.BluetoothScanner
import pro.fenmeto.meshed.transport.ble.GattClient
import pro.fenmeto.meshed.transport.ble.GattService
import pro.fenmeto.meshed.transport.gatt.GattChunkingProtocol
import pro.fenmeto.meshed.transport.gatt.GattConnectionManager
import pro.fenmeto.meshed.transport.gatt.GattWriteQueue
import pro.fenmeto.meshed.transport.gatt.MtuNegotiator
import pro.fenmeto.meshed.transport.multi.HybridMultiTransport
import pro.fenmeto.meshed.transport.wifi.WiFiDirectTransport

val transportModule = module {

    factory<GattClient> {
        val ctx = androidContext()
        GattClient(ctx, GattConnectionManager(ctx), MtuNegotiator(), GattChunkingProtocol(), GattWriteQueue(), get())
    }

    factory<Transport>(qualifier = named("ble")) { parameters ->
        val ctx = androidContext()
        BleTransport(ctx, parameters.get<String>(), BluetoothScanner(ctx), GattService(ctx), get())
    }

    factory<Transport>(qualifier = named("hybrid")) { parameters ->
        val ctx = androidContext()
        HybridMultiTransport(ctx, parameters.get<String>(), BluetoothScanner(ctx), GattService(ctx), get())
    }

    factory<Transport>(qualifier = named("wifiDirect")) { parameters ->
        WiFiDirectTransport(androidContext(), parameters.get<String>())
    }
}
