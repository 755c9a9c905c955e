package pro.fenmeto.meshed.scalability

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import pro.fenmeto.meshed.scalability.ZoneAddressing.ZoneAddress
import pro.fenmeto.meshed.scalability.ZoneAddressing.ZoneEvent

/** ZoneAddressing on several nodes that exchange their advertisements. */
class ScalabilityZoneAddressingTest {

    @Test
    fun advertisementsFillTablesAndNextHopsAcrossZones() = runBlocking<Unit> {
        val a = ZoneAddressing("dev-a")
        val events = async(start = CoroutineStart.UNDISPATCHED) { a.eventFlow.take(4).toList() }

        // Auto-configured zone from coordinates; 55.75, 37.62 lies in metro-5-3/district-55-37/block-557-376.
        a.autoConfigureZone(55.75, 37.62)
        val home = ZoneAddress("metro-5-3", "district-55-37", "block-557-376", "dev-a")
        assertEquals(home, a.localZone)

        // Neighbour in the same block, a district router and a metro router advertise themselves.
        val sameBlock = ZoneAddressing("dev-b").apply { setZone(home.copy(deviceId = "dev-b")) }
        val districtRouter = ZoneAddressing("gw-d").apply {
            setZone(ZoneAddress("metro-5-3", "district-55-37", "block-558-376", "gw-d"))
            registerZoneRouter("gw-d", 1)
        }
        val metroRouter = ZoneAddressing("gw-m").apply {
            setZone(ZoneAddress("metro-5-3", "district-56-37", "block-560-376", "gw-m"))
            registerZoneRouter("gw-m", 0)
        }
        a.processZoneAdvertisement(sameBlock.createZoneAdvertisement())
        a.processZoneAdvertisement(districtRouter.createZoneAdvertisement())
        a.processZoneAdvertisement(metroRouter.createZoneAdvertisement())

        assertEquals(home.copy(deviceId = "dev-b"), a.getDeviceZoneAddress("dev-b"))
        // Same block: direct, or by the intra-zone route when one is set.
        assertEquals("dev-b", a.getNextHop(a.getDeviceZoneAddress("dev-b")!!))
        a.addIntraZoneRoute("dev-c", "dev-b")
        assertEquals("dev-b", a.getNextHop(home.copy(deviceId = "dev-c")))
        // Other block in the same district goes through the level-2 router (none known), other
        // district through the level-1 router, other metro through the level-0 router.
        assertNull(a.getNextHop(ZoneAddress("metro-5-3", "district-55-37", "block-559-376", "dev-x")))
        assertEquals("gw-d", a.getNextHop(ZoneAddress("metro-5-3", "district-57-37", "block-570-376", "dev-y")))
        assertEquals("gw-m", a.getNextHop(ZoneAddress("metro-6-3", "district-60-37", "block-600-376", "dev-z")))
        // Local destination needs no hop.
        assertNull(a.getNextHop(home))

        // The neighbour moves to another block; its next advertisement tells it.
        sameBlock.updateZone(newBlock = "block-559-376")
        a.processZoneAdvertisement(sameBlock.createZoneAdvertisement())

        assertEquals(
            listOf(
                ZoneEvent.ZoneChanged(null, home),
                ZoneEvent.RouterDiscovered("gw-d", 1),
                ZoneEvent.RouterDiscovered("gw-m", 0),
                ZoneEvent.DeviceMovedZone("dev-b", sameBlock.localZone!!),
            ),
            withTimeout(5_000) { events.await() },
        )
        a.shutdown()
    }

    @Test
    fun aMessageCrossesZonesThroughTheRouterOfEachNextZone() {
        // Zones A - B - C - D in a row, each with its gateway gw-1..gw-4, a level-0 router; dev-a is in A.
        val zones = listOf("A", "B", "C", "D")
        val zoneOf = mapOf("dev-a" to "A", "gw-1" to "A", "gw-2" to "B", "gw-3" to "C", "gw-4" to "D")
        val nodes = zoneOf.mapValues { (id, zone) -> ZoneAddressing(id).apply { setZone(ZoneAddress(zone, "d", "b", id)) } }
        (1..4).forEach { nodes.getValue("gw-$it").registerZoneRouter("gw-$it", 0) }
        // gw-1 knows gw-2 only from its advertisement; the others know the zones behind the gateways beside them.
        nodes.getValue("dev-a").registerZoneRouter("gw-1", 0, setOf("B", "C", "D"))
        nodes.getValue("gw-1").processZoneAdvertisement(nodes.getValue("gw-2").createZoneAdvertisement())
        (2..4).forEach { i ->
            nodes.getValue("gw-$i").registerZoneRouter("gw-${i - 1}", 0, zones.take(i - 1).toSet())
            if (i < 4) nodes.getValue("gw-$i").registerZoneRouter("gw-${i + 1}", 0, zones.drop(i).toSet())
        }

        // A message for dev-d in zone D goes hop by hop, each node handing it to its next hop.
        val toD = ZoneAddress("D", "d", "b", "dev-d")
        val path = mutableListOf("dev-a")
        while (path.last() != "dev-d" && path.size < 8) path += nodes.getValue(path.last()).getNextHop(toD) ?: break
        assertEquals(listOf("dev-a", "gw-1", "gw-2", "gw-3", "gw-4", "dev-d"), path)
        nodes.values.forEach { it.shutdown() }
    }

    @Test
    fun badAdvertisementsAndUnsetZonesAreIgnored() {
        val a = ZoneAddressing("dev-a")
        // No zone yet: no advertisement, no next hop.
        assertEquals(emptyMap<String, Any>(), a.createZoneAdvertisement())
        assertNull(a.getNextHop(ZoneAddress("m", "d", "b", "x")))

        a.setZone(ZoneAddress("m", "d", "b", "dev-a"))
        a.processZoneAdvertisement(mapOf("deviceId" to "dev-q"))
        a.processZoneAdvertisement(mapOf("deviceId" to "dev-q", "zone" to "only/three/parts"))
        a.processZoneAdvertisement(mapOf("deviceId" to "dev-q", "zone" to "m/d/b/dev-q", "isRouter" to true, "routerLevel" to -1))
        assertEquals(ZoneAddress("m", "d", "b", "dev-q"), a.getDeviceZoneAddress("dev-q"))
        assertEquals(0, a.getStats()["zoneRouters"])
        assertNull(a.resolve("m/d/b"))

        // Neighbours vote on the block; the winner carries this device's id.
        assertEquals(
            ZoneAddress("m", "d2", "b2", "dev-a"),
            a.discoverZone(listOf(ZoneAddress("m", "d2", "b2", "x"), ZoneAddress("m", "d2", "b2", "y"), ZoneAddress("m", "d", "b", "z"))),
        )
        assertNull(a.discoverZone(emptyList()))

        // A router leaves: its level answers no more.
        a.registerZoneRouter("gw", 0, setOf("m2"))
        assertEquals("gw", a.getNextHop(ZoneAddress("m2", "d", "b", "x")))
        a.unregisterZoneRouter("gw")
        assertNull(a.getNextHop(ZoneAddress("m2", "d", "b", "x")))
        assertEquals(0, a.getStats()["interZoneRoutes"])
        a.shutdown()
    }
}
