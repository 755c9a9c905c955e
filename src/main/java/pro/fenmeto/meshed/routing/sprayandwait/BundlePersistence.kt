/*
 * Saves a PacketStore's packets and delivered IDs to a JSON file and reads them back into a store.
 * saveBundles writes each packet with its remaining copy count and the time it was stored, plus
 * the delivered IDs and this device's ID. loadBundles accepts the file only when its device ID
 * equals this instance's. It then skips packets older than packetTtlMs and delivered marks older
 * than twice that. Both entry points catch every exception, log it and return false.
 */
package pro.fenmeto.meshed.routing.sprayandwait

import android.util.Base64
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.core.PacketType
import pro.fenmeto.meshed.utils.MeshLogger

/**
 * Loading skips any packet whose storedAt is more than packetTtlMs ago. Delivered marks get twice
 * that limit.
 */
class BundlePersistence(
    private val deviceId: String?,
    private val packetTtlMs: Long = 3600000L
) {


    fun saveBundles(
        file: File,
        packetStore: PacketStore
    ): Boolean {
        return try {
            val bundleData = serializeBundles(packetStore)
            // The JSON is indented by two spaces, and writeText replaces the previous contents, so
            // each save is a full snapshot.
            file.writeText(bundleData.toString(2))

            MeshLogger.i("SprayAndWait: Saved ${packetStore.getStoreSize()} bundles to ${file.absolutePath}")
            true
        } catch (e: Exception) {
            MeshLogger.e("SprayAndWait: Failed to save bundles", e)
            false
        }
    }


    fun loadBundles(
        file: File,
        packetStore: PacketStore
    ): Boolean {
        // A missing file counts as failure. A file that restores zero bundles, because of a wrong
        // device or expired entries, still returns true.
        if (!file.exists()) {
            MeshLogger.w("SprayAndWait: Bundle file does not exist: ${file.absolutePath}")
            return false
        }

        return try {
            val bundleData = JSONObject(file.readText())
            val loadedCount = deserializeBundles(bundleData, packetStore)

            MeshLogger.i("SprayAndWait: Loaded $loadedCount bundles from ${file.absolutePath}")
            true
        } catch (e: Exception) {
            MeshLogger.e("SprayAndWait: Failed to load bundles", e)
            false
        }
    }


    private fun serializeBundles(packetStore: PacketStore): JSONObject {
        val json = JSONObject()

        // Сериализуем пакеты
        val packetsArray = JSONArray()
        packetStore.getAllPackets().forEach { stored ->
            val packetJson = JSONObject().apply {
                put("id", stored.packet.id)
                put("source", stored.packet.source)
                put("destination", stored.packet.destination)
                put("payload", Base64.encodeToString(stored.packet.payload, Base64.NO_WRAP))
                put("ttl", stored.packet.ttl)
                // The type is saved as its enum ordinal, so old files load correctly only while
                // PacketType keeps the same constant order.
                put("type", stored.packet.type.ordinal)
                put("timestamp", stored.packet.timestamp)
                put("copies", stored.copies)
                put("storedAt", stored.timestamp)
            }
            packetsArray.put(packetJson)
        }

        // Сериализуем доставленные пакеты
        val deliveredArray = JSONArray()
        packetStore.getDeliveredIds().forEach { packetId ->
            val deliveredJson = JSONObject().apply {
                put("id", packetId)
                // This records the save time, not the delivery time, so the window checked on load
                // counts from the last save.
                put("timestamp", System.currentTimeMillis())
            }
            deliveredArray.put(deliveredJson)
        }

        json.apply {
            put("packets", packetsArray)
            put("delivered", deliveredArray)
            put("deviceId", deviceId)
            put("savedAt", System.currentTimeMillis())
        }

        return json
    }

    private fun deserializeBundles(
        json: JSONObject,
        packetStore: PacketStore
    ): Int {
        val deviceIdFromFile = if (json.isNull("deviceId")) null else json.optString("deviceId")
        // An absent or null key reads as null, so it matches only an instance built with a null deviceId.
        // On a mismatch the method returns 0 before touching the store.
        if (deviceIdFromFile != deviceId) {
            MeshLogger.w("SprayAndWait: Bundle device ID mismatch")
            return 0
        }

        var loadedCount = 0

        val packetsArray = json.getJSONArray("packets")
        for (i in 0 until packetsArray.length()) {
            val packetJson = packetsArray.getJSONObject(i)

            val storedAt = packetJson.getLong("storedAt")
            // With the default one-hour TTL, a bundle stored 61 minutes before loading is skipped,
            // and one stored 59 minutes before is restored.
            if (System.currentTimeMillis() - storedAt > packetTtlMs) {
                MeshLogger.d("SprayAndWait: Skipping expired bundle ${packetJson.getString("id")}")
                continue
            }

            // A malformed entry or an out-of-range type ordinal throws here and ends the load.
            // Packets already passed to storePacket stay in the store.
            val packet = Packet(
                id = packetJson.getString("id"),
                source = packetJson.getString("source"),
                destination = packetJson.getString("destination"),
                payload = Base64.decode(packetJson.getString("payload"), Base64.NO_WRAP),
                ttl = packetJson.getInt("ttl"),
                type = PacketType.entries[packetJson.getInt("type")],
                timestamp = packetJson.getLong("timestamp")
            )

            val copies = packetJson.getInt("copies")
            packetStore.storePacket(packet, copies)
            loadedCount++
        }

        val deliveredArray = json.getJSONArray("delivered")
        for (i in 0 until deliveredArray.length()) {
            val deliveredJson = deliveredArray.getJSONObject(i)
            val packetId = deliveredJson.getString("id")

            // Delivered marks are kept for twice the packet TTL
            val deliveredTime = deliveredJson.getLong("timestamp")
            // With the default TTL, marks are kept for two hours after the saved timestamp.
            if (System.currentTimeMillis() - deliveredTime > packetTtlMs * 2) {
                continue
            }

            packetStore.markDelivered(packetId)
        }

        // This counts restored packets only, not delivered marks.
        return loadedCount
    }
}
