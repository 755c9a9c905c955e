package pro.fenmeto.meshed.routing

import android.app.Application
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pro.fenmeto.meshed.MeshNetwork
import pro.fenmeto.meshed.config.MeshConfig
import pro.fenmeto.meshed.config.RouterType
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.core.PacketType
import pro.fenmeto.meshed.di.meshModule
import pro.fenmeto.meshed.di.protocolModule
import pro.fenmeto.meshed.di.securityModule
import pro.fenmeto.meshed.di.transportModule
import pro.fenmeto.meshed.routing.aodv.AodvCodec
import pro.fenmeto.meshed.routing.aodv.AodvRouter
import pro.fenmeto.meshed.routing.batmaniv.BatmanIVRouter
import pro.fenmeto.meshed.routing.gossip.GossipRouter
import pro.fenmeto.meshed.routing.olsr.OlsrCodec
import pro.fenmeto.meshed.routing.olsr.OlsrRouter
import pro.fenmeto.meshed.routing.olsr.TcMessage
import pro.fenmeto.meshed.routing.sprayandwait.SprayAndWaitRouter
import pro.fenmeto.meshed.transport.Transport

/**
 * Routers on running MeshNetworks: the nodes are real MeshNetworks with their routers joined, the
 * test medium plays the radio between them. Timings are shortened through the routers' own
 * constructor parameters.
 */
@RunWith(RobolectricTestRunner::class)
class RoutingMeshTest {
    private val key = ByteArray(16) { it.toByte() }
    private val medium = RoutingTestMedium()
    private val meshes = mutableListOf<MeshNetwork>()
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        startKoin {
            androidContext(app)
            modules(
                meshModule, transportModule, protocolModule, securityModule,
                module { factory<Transport>(named("ble")) { p -> medium.radio(p.get()) } },
            )
        }
    }

    @After
    fun tearDown() {
        meshes.forEach { it.close() }
        stopKoin()
    }

    /** A node as MeshNetwork.create builds it from its config, on the test medium. */
    private fun create(id: String, type: RouterType) =
        MeshNetwork.create(app, MeshConfig(deviceId = id, routerType = type, encryptionEnabled = false)).also { meshes += it }

    /** A node around a router with test timings, joined as create joins it, with a network key. */
    private fun node(id: String, router: Router, encrypted: Boolean = true) =
        MeshNetwork(
            app, MeshConfig(deviceId = id, networkKey = key, encryptionEnabled = encrypted), router, medium.radio(id),
            GlobalContext.get().get { parametersOf(id, key) },
        ).also { meshes += it }

    private suspend fun waitUntil(what: String, timeoutMs: Long = 5_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            assertTrue("timed out waiting: $what", System.currentTimeMillis() < end)
            delay(20)
        }
    }

    private fun sentBy(from: String, type: PacketType) = medium.sent.filter { it.from == from && it.packet.type == type }

    /** The routers that relay with a route of their own or forward a broadcast as they get it. */
    private val relayingRouters = listOf(RouterType.AODV, RouterType.MULTIPATH, RouterType.QOS, RouterType.HIERARCHICAL, RouterType.SPRAY_AND_WAIT)

    /** Four nodes a - b - c - d made by create with the network key, started, and the texts each one receives. */
    private suspend fun CoroutineScope.lineOfFour(type: RouterType): Pair<List<MeshNetwork>, List<List<String>>> {
        val ids = listOf("a", "b", "c", "d").map { "node-$it-$type" }
        medium.line(*ids.toTypedArray())
        val nodes = ids.map { MeshNetwork.create(app, MeshConfig(deviceId = it, routerType = type, networkKey = key)).also { meshes += it } }
        val received = nodes.map { node ->
            CopyOnWriteArrayList<String>().also { texts -> launch(start = CoroutineStart.UNDISPATCHED) { node.messages.collect { texts += String(it.data) } } }
        }
        nodes.forEach { it.start() }
        waitUntil("$type: nodes see their neighbors") { nodes.all { it.discoveredNodes.value.isNotEmpty() } }
        return nodes to received
    }

    @Test
    fun eachRouterDeliversAndRelaysABroadcastOncePerNode() = runBlocking {
        for (type in relayingRouters) {
            val (nodes, received) = lineOfFour(type)
            nodes[0].sendMessage("news".toByteArray())
            waitUntil("$type: b, c and d get the broadcast") { received.drop(1).all { it.isNotEmpty() } }
            delay(300)
            assertEquals("$type", listOf(emptyList(), listOf("news"), listOf("news"), listOf("news")), received)
            val id = medium.sent.first { it.from == nodes[0].deviceId && it.packet.type == PacketType.ENCRYPTED }.packet.id
            assertEquals("$type", listOf(1, 1, 1), nodes.drop(1).map { node -> medium.sent.count { it.from == node.deviceId && it.packet.id == id } })
        }
        coroutineContext.cancelChildren()
    }

    @Test
    fun eachRouterCarriesAUnicastOverThreeHopsOnce() = runBlocking {
        for (type in relayingRouters) {
            val (nodes, received) = lineOfFour(type)
            nodes[0].sendMessage("far".toByteArray(), nodes[3].deviceId)
            waitUntil("$type: d gets the unicast") { received[3].isNotEmpty() }
            delay(300)
            assertEquals("$type", listOf(emptyList(), emptyList(), emptyList(), listOf("far")), received)
        }
        coroutineContext.cancelChildren()
    }

    @Test
    fun floodingDeliversForwardsAndDropsDuplicatesOwnAndExpired() = runBlocking {
        medium.line("node-a", "node-b", "node-c")
        val (_, _, c) = listOf("node-a", "node-b", "node-c").map { create(it, RouterType.FLOODING).apply { start() } }
        val received = async(start = CoroutineStart.UNDISPATCHED) { c.messages.first() }

        // The test plays A's radio: B forwards A's packet for C to all, with one hop less; C delivers it.
        val packet = Packet(id = "p1", source = "node-a", destination = "node-c", payload = "hello".toByteArray(), ttl = 3)
        medium.deliver("node-b", packet)
        val message = withTimeout(5_000) { received.await() }
        assertEquals("hello", String(message.data))
        assertEquals("node-a", message.sourceId?.value)
        assertEquals(listOf(null to 2), medium.sent.filter { it.from == "node-b" && it.packet.id == "p1" }.map { it.to to it.packet.ttl })

        // A duplicate, B's own packet and an expired one: B sends none of them on.
        medium.deliver("node-b", packet)
        medium.deliver("node-b", packet.copy(id = "own", source = "node-b"))
        medium.deliver("node-b", packet.copy(id = "expired", ttl = 0))
        medium.deliver("node-b", packet.copy(id = "last"))
        waitUntil("B forwards the last packet") { medium.sent.any { it.from == "node-b" && it.packet.id == "last" } }
        assertEquals(1, medium.sent.count { it.from == "node-b" && it.packet.id == "p1" })
        assertTrue(medium.sent.none { it.from == "node-b" && it.packet.id in setOf("own", "expired") })
    }

    @Test
    fun batmanOgmsBuildRouteThroughNeighborThatExpiresWhenOgmsStop() = runBlocking {
        medium.line("node-a", "node-b", "node-c")
        val routers = listOf("node-a", "node-b", "node-c").associateWith { BatmanIVRouter(it, ogmInterval = 50, routeTimeoutMs = 400) }
        val nodes = routers.mapValues { (id, router) -> node(id, router) }
        // C comes up a second after A and B, so its OGM sequence numbers lag theirs.
        nodes.getValue("node-a").start()
        nodes.getValue("node-b").start()
        delay(1_000)
        nodes.getValue("node-c").start()
        val routerA = routers.getValue("node-a")

        // C's OGMs reach A through B: A's route to C goes through B, with a lower TQ than to B.
        waitUntil("A learns routes to B and C") { routerA.getRoutingTable().let { it.hasRoute("node-b") && it.hasRoute("node-c") } }
        val toC = routerA.getRoutingTable().getRoute("node-c")!!
        assertEquals("node-b", toC.nextHop)
        assertTrue(toC.metric > routerA.getRoutingTable().getRoute("node-b")!!.metric)
        assertTrue(sentBy("node-c", PacketType.OGM).isNotEmpty())

        // While OGMs keep coming the route stays, beyond the route timeout.
        delay(1_000)
        assertEquals("node-b", routerA.getRoutingTable().getRoute("node-c")?.nextHop)

        // A unicast goes to the next hop, and B forwards it to C.
        val received = async(start = CoroutineStart.UNDISPATCHED) { nodes.getValue("node-c").messages.first() }
        nodes.getValue("node-a").sendMessage("to c".toByteArray(), "node-c")
        assertEquals("to c", String(withTimeout(5_000) { received.await() }.data))
        assertEquals("node-b", medium.sent.last { it.from == "node-a" && it.packet.type == PacketType.ENCRYPTED }.to)

        // Closing C stops its OGMs; A's route to C expires, the one to B stays.
        nodes.getValue("node-c").close()
        val ogmsOfC = sentBy("node-c", PacketType.OGM).size
        waitUntil("A's route to C expires") { routerA.getRoutingTable().getRoute("node-c") == null }
        assertNotNull(routerA.getRoutingTable().getRoute("node-b"))
        assertEquals(ogmsOfC, sentBy("node-c", PacketType.OGM).size)
    }

    @Test
    fun aodvDiscoversRouteSendsQueuedMessageAndDropsRouteOnError() = runBlocking {
        medium.line("node-a", "node-b", "node-c")
        val routers = listOf("node-a", "node-b", "node-c").associateWith { AodvRouter(it, rreqTimeoutMs = 500, maxRreqRetries = 2) }
        val nodes = routers.mapValues { (id, router) -> node(id, router).apply { start() } }
        val routerA = routers.getValue("node-a")
        waitUntil("nodes see their neighbors") { routers.values.all { it.getNeighborCount() > 0 } }

        // No route: A sends a RREQ, C answers with a RREP back through B, then the waiting send goes out.
        val received = async(start = CoroutineStart.UNDISPATCHED) { nodes.getValue("node-c").messages.first() }
        nodes.getValue("node-a").sendMessage("to c".toByteArray(), "node-c")
        val message = withTimeout(5_000) { received.await() }
        assertEquals("to c", String(message.data))
        assertEquals("node-a", message.sourceId?.value)
        assertEquals(setOf(null), sentBy("node-a", PacketType.ROUTE_REQUEST).map { it.to }.toSet())
        assertEquals(setOf("node-b"), sentBy("node-c", PacketType.ROUTE_REPLY).map { it.to }.toSet())
        assertEquals(setOf("node-a"), sentBy("node-b", PacketType.ROUTE_REPLY).map { it.to }.toSet())
        val route = routerA.getRoute("node-c")!!
        assertEquals("node-b" to 2, route.nextHop to route.hopCount)

        // A broken link at B gives a RERR, and A drops its route to C.
        routers.getValue("node-b").reportBrokenLink("node-c")
        waitUntil("A drops its route to C") { routerA.getRoute("node-c") == null }
        assertEquals(1, sentBy("node-b", PacketType.ROUTE_ERROR).size)

        // A discovery nobody answers is retried twice and then fails; the waiting send is dropped.
        nodes.getValue("node-a").sendMessage("lost".toByteArray(), "node-z")
        waitUntil("discovery for Z fails") { routerA.getPendingRreqCount() == 0 }
        val rreqsForZ = sentBy("node-a", PacketType.ROUTE_REQUEST).count { AodvCodec.decodeRreq(it.packet.payload)?.destination == "node-z" }
        assertEquals(3, rreqsForZ)
        assertTrue(medium.sent.none { it.from == "node-a" && it.packet.destination == "node-z" && it.packet.type == PacketType.ENCRYPTED })
    }

    @Test
    fun aodvLostNeighborSendsRouteErrorsThatDropTheStaleRoutes() = runBlocking {
        val ids = listOf("node-a", "node-b", "node-c", "node-d")
        medium.line(*ids.toTypedArray())
        val routers = ids.associateWith { AodvRouter(it, rreqTimeoutMs = 500) }
        val nodes = routers.mapValues { (id, router) -> node(id, router).apply { start() } }
        val routerA = routers.getValue("node-a")
        waitUntil("nodes see their neighbors") { routers.values.all { it.getNeighborCount() > 0 } }
        val received = async(start = CoroutineStart.UNDISPATCHED) { nodes.getValue("node-d").messages.first() }
        nodes.getValue("node-a").sendMessage("to d".toByteArray(), "node-d")
        withTimeout(5_000) { received.await() }
        assertEquals("node-b", routerA.getRoute("node-d")?.nextHop)

        // C loses D: its RERR makes B and then A drop their routes to D
        medium.unlink("node-c", "node-d")
        waitUntil("A drops its route to D") { routerA.getRoute("node-d") == null }
        assertTrue(sentBy("node-c", PacketType.ROUTE_ERROR).isNotEmpty())
    }

    @Test
    fun olsrHellosFindNeighborsMprsSendTcsAndRoutesAreComputed() = runBlocking {
        medium.line("node-a", "node-b", "node-c")
        val routers = listOf("node-a", "node-b", "node-c").associateWith { OlsrRouter(it, helloInterval = 100, tcInterval = 150) }
        val nodes = routers.mapValues { (id, router) -> node(id, router).apply { start() } }
        val routerA = routers.getValue("node-a")

        // B is the MPR of A and C: its TC lists both, and A computes its route to C through B.
        val tcsOfB = { sentBy("node-b", PacketType.OGM).filter { it.packet.ttl > 1 }.mapNotNull { OlsrCodec.decodeTc(it.packet.payload) } }
        waitUntil("B's TC lists A and C") { tcsOfB().any { it.mprSelectors.toSet() == setOf("node-a", "node-c") } }
        waitUntil("A computes a route to C") { routerA.getRoutingTable().getRoute("node-c") != null }
        assertEquals("node-b" to 2, routerA.getRoutingTable().getRoute("node-c")!!.let { it.nextHop to it.metric })
        // HELLOs of different nodes carry different ids.
        val helloIds = medium.sent.filter { it.packet.type == PacketType.OGM && it.packet.ttl == 1 }.map { it.packet.id }
        assertEquals(helloIds.size, helloIds.toSet().size)

        val received = async(start = CoroutineStart.UNDISPATCHED) { nodes.getValue("node-c").messages.first() }
        nodes.getValue("node-a").sendMessage("to c".toByteArray(), "node-c")
        assertEquals("to c", String(withTimeout(5_000) { received.await() }.data))
    }

    @Test
    fun olsrReadsATcRelayedDownToTtlOneAsATc() {
        // A's neighbor B hands on X's TC, whose TTL has come down to 1 on the way: A routes to X through B
        val routerA = OlsrRouter("node-a").apply { updateNeighbor("node-b", 1) }
        val tc = OlsrCodec.encodeTc(TcMessage("node-x", 1, listOf("node-b")))
        routerA.route(Packet(id = "node-x-tc-1", source = "node-x", destination = "broadcast", payload = tc, ttl = 1, type = PacketType.OGM))
        assertEquals("node-b" to 2, routerA.getRoutingTable().getRoute("node-x")?.let { it.nextHop to it.metric })
    }

    @Test
    fun olsrMprsRelayTcsAndBroadcastsAlongALineOfFour() = runBlocking {
        val ids = listOf("node-a", "node-b", "node-c", "node-d")
        medium.line(*ids.toTypedArray())
        val routers = ids.associateWith { OlsrRouter(it, helloInterval = 100, tcInterval = 150) }
        val nodes = routers.mapValues { (id, router) -> node(id, router).apply { start() } }

        // C's TC reaches A through B: A routes to D, three hops away, through B, and a unicast arrives.
        waitUntil("A computes a route to D") { routers.getValue("node-a").getRoutingTable().getRoute("node-d") != null }
        assertEquals("node-b" to 3, routers.getValue("node-a").getRoutingTable().getRoute("node-d")!!.let { it.nextHop to it.metric })
        val toD = async(start = CoroutineStart.UNDISPATCHED) { nodes.getValue("node-d").messages.first() }
        nodes.getValue("node-a").sendMessage("to d".toByteArray(), "node-d")
        assertEquals("to d", String(withTimeout(5_000) { toD.await() }.data))
        assertEquals("node-b", medium.sent.last { it.from == "node-a" && it.packet.type == PacketType.ENCRYPTED }.to)

        // B sends its TC every interval, also while its selectors stay the same.
        val tcsOfB = { sentBy("node-b", PacketType.OGM).mapNotNull { OlsrCodec.decodeTc(it.packet.payload) }.filter { it.originator == "node-b" } }
        waitUntil("B repeats its TC") { tcsOfB().count { it.mprSelectors.toSet() == setOf("node-a", "node-c") } >= 3 }

        // A broadcast: every other node delivers it once (the collectors run on this test's thread).
        val heard = ids.drop(1).associateWith { mutableListOf<String>() }
        val listening = heard.map { (id, list) -> async(start = CoroutineStart.UNDISPATCHED) { nodes.getValue(id).messages.collect { list += String(it.data) } } }
        nodes.getValue("node-a").sendMessage("to all".toByteArray())
        waitUntil("the broadcast reaches D") { heard.getValue("node-d").isNotEmpty() }
        delay(300)
        listening.forEach { it.cancel() }
        assertEquals(ids.drop(1).associateWith { listOf("to all") }, heard)
    }

    @Test
    fun gossipSpreadsByFanoutSendsOnceAndAntiEntropyPullsMissedMessage() = runBlocking {
        // B's neighbors are A, C, D and E; C also reaches F.
        listOf("node-c", "node-d", "node-e", "node-a").forEach { medium.link("node-b", it) }
        medium.link("node-c", "node-f")
        val routers = listOf("node-a", "node-b", "node-c", "node-d", "node-e", "node-f").associateWith { GossipRouter(it, fanout = 2) }
        val nodes = routers.mapValues { (id, router) -> node(id, router, encrypted = false).apply { start() } }
        val routerB = routers.getValue("node-b")
        waitUntil("B sees its neighbors") { routerB.getNeighborCount() == 4 }

        // A's broadcast: B delivers it and sends it to two of C, D, E only (never back to A).
        val received = listOf("node-b", "node-c", "node-d", "node-e").associateWith { id ->
            async(start = CoroutineStart.UNDISPATCHED) { nodes.getValue(id).messages.first() }
        }
        nodes.getValue("node-a").sendMessage("news".toByteArray())
        assertEquals("news", String(withTimeout(5_000) { received.getValue("node-b").await() }.data))
        waitUntil("B gossips") { medium.sent.count { it.from == "node-b" } == 2 }
        val targets = medium.sent.filter { it.from == "node-b" }.mapNotNull { it.to }.toSet()
        assertEquals(2, targets.size)
        assertTrue(targets.all { it in setOf("node-c", "node-d", "node-e") })
        targets.forEach { assertEquals("news", String(withTimeout(5_000) { received.getValue(it).await() }.data)) }

        // A unicast B cannot reach directly goes out once per picked neighbor, and not once more.
        val before = medium.sent.size
        medium.deliver("node-b", Packet(id = "u1", source = "node-a", destination = "node-f", payload = "far".toByteArray()))
        waitUntil("B gossips the unicast") { medium.sent.count { it.from == "node-b" && it.packet.id == "u1" } == 2 }
        delay(200)
        assertEquals(2, medium.sent.drop(before).count { it.from == "node-b" && it.packet.id == "u1" })
        assertTrue(medium.sent.none { it.from == "node-b" && it.packet.id == "u1" && it.to == null })

        // The node B left out pulls the missed message from B through anti-entropy.
        val missed = (setOf("node-c", "node-d", "node-e") - targets).single()
        val routerMissed = routers.getValue(missed)
        val wanted = routerMissed.antiEntropy("node-b", routerB.getMessageSummary()).messagesToRequest
        assertTrue(wanted.isNotEmpty())
        routerMissed.onPullRequired = { peer, ids -> routerMissed.handlePullResponse(peer, routerB.handlePullRequest(missed, ids)) }
        routerMissed.requestPull("node-b", wanted)
        assertTrue(routerMissed.getMessageSummary().containsAll(wanted))
        assertTrue(!received.getValue(missed).isCompleted)
        received.getValue(missed).cancel()
    }

    @Test
    fun gossipRelaysAsArrivedAndTellsApartTwoMessagesWithOneText() = runBlocking {
        medium.line("node-a", "node-b", "node-c")
        val nodes = listOf("node-a", "node-b", "node-c").associateWith { node(it, GossipRouter(it)).apply { start() } }
        waitUntil("nodes see their neighbors") { nodes.values.all { it.discoveredNodes.value.isNotEmpty() } }
        val atC = async(start = CoroutineStart.UNDISPATCHED) { nodes.getValue("node-c").messages.take(2).toList() }

        // B relays both of A's messages to C encrypted, as they arrived
        repeat(2) { nodes.getValue("node-a").sendMessage("same".toByteArray()) }
        assertEquals(listOf("same", "same"), withTimeout(5_000) { atC.await() }.map { String(it.data) })
        assertEquals(setOf(PacketType.ENCRYPTED), medium.sent.filter { it.from == "node-b" }.map { it.packet.type }.toSet())
    }

    @Test
    fun sprayAndWaitHandsOverEncryptedToADestinationMetLater() = runBlocking {
        medium.line("s-a", "s-b")
        val nodes = listOf("s-a", "s-b", "s-c").associateWith { node(it, SprayAndWaitRouter(it)).apply { start() } }
        val atC = CopyOnWriteArrayList<String>()
        launch(start = CoroutineStart.UNDISPATCHED) { nodes.getValue("s-c").messages.collect { atC += String(it.data) } }
        waitUntil("a and b see each other") { nodes.getValue("s-b").discoveredNodes.value.isNotEmpty() }

        // B stores A's message for C, and hands it over encrypted once it meets C
        nodes.getValue("s-a").sendMessage("later".toByteArray(), "s-c")
        waitUntil("b sprays the message") { medium.sent.any { it.from == "s-b" } }
        medium.link("s-b", "s-c")
        waitUntil("c gets the message") { atC.isNotEmpty() }
        delay(1_500)
        assertEquals(listOf("later"), atC)
        assertEquals(setOf(PacketType.ENCRYPTED), medium.sent.filter { it.from == "s-b" }.map { it.packet.type }.toSet())
        coroutineContext.cancelChildren()
    }

    /**
     * Kept under Robolectric: outside it, kotlin.random probes android.os.Build on the plain class
     * path, which then breaks every later Robolectric test in the same JVM.
     */
    @Test
    fun gossipPicksAsManyNeighborsAsItsFanoutWithWeightedAndRandomSelection() {
        // Probability 1.0 always takes the weighted selection, 0.0 always the random one.
        for (probability in listOf(1.0, 0.0)) {
            val router = GossipRouter("node-b", fanout = 2, gossipProbability = probability)
            listOf("node-a", "node-c", "node-d", "node-e").forEach { router.updateNeighbor(it, 1) }
            val picks = mutableListOf<List<String>>()
            router.onGossipRequired = { _, targets -> picks += targets }

            repeat(30) { i -> router.route(Packet(source = "node-a", destination = "broadcast", payload = byteArrayOf(i.toByte()))) }

            assertEquals(30, picks.size)
            assertTrue("probability $probability: $picks", picks.all { it.toSet().size == 2 && "node-a" !in it })
        }
    }

    @Test
    fun gossipOwnMessageIsNotResentToAPeerThatHasIt() {
        // A gossips its own message to B; anti-entropy then finds nothing missing on either side.
        val a = GossipRouter("node-a")
        val b = GossipRouter("node-b")
        a.updateNeighbor("node-b", 1)
        a.onGossipRequired = { packet, _ -> b.route(packet) }
        a.gossipMessage("hi".toByteArray())

        val result = a.antiEntropy("node-b", b.getMessageSummary())
        assertEquals(0, result.messagesToSend.size)
        assertEquals(emptyList<String>(), result.messagesToRequest)
    }
}
