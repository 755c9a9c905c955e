/*
 * Tests two CRDT families side by side. The first is this package's GCounter, PNCounter,
 * LWWRegister and VectorClock, merged in place and encoded. The second is application.crdt's,
 * imported under C aliases and checked through the values their merge returns and through
 * serialize. Both families are checked for commutative, idempotent merges that survive encoding.
 * Sync between two nodes is tested twice: once with CRDTSyncManager, whose output lists the test
 * feeds to processIncoming by hand, and once with CrdtRegistry plus CrdtSync, whose frames cross
 * AppLinkRadio. tearDown stops every CrdtSync before it cancels collectors and closes the radio.
 */
package pro.fenmeto.meshed.application

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import pro.fenmeto.meshed.application.crdt.CrdtRegistry
import pro.fenmeto.meshed.application.crdt.CrdtRegistry.CrdtTypeId
import pro.fenmeto.meshed.application.crdt.CrdtRegistry.CrdtUpdateEvent
import pro.fenmeto.meshed.application.crdt.CrdtSync
import pro.fenmeto.meshed.application.crdt.ORSet
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.routing.flooding.FloodingRouter
import pro.fenmeto.meshed.application.crdt.GCounter as CGCounter
import pro.fenmeto.meshed.application.crdt.LWWRegister as CLWWRegister
import pro.fenmeto.meshed.application.crdt.PNCounter as CPNCounter

/**
 * CRDTs of both families (application/ and application/crdt/) and their sync between two nodes:
 * CRDTSyncManager, and CrdtRegistry + CrdtSync. The test plays only the radio.
 */
class AppCrdtTest {
    private val radio = AppLinkRadio()
    private val syncs = mutableListOf<CrdtSync>()
    /**
     * Collects registry update flows off the test thread; tearDown cancels it.
     */
    private val collectors = CoroutineScope(Dispatchers.Default)

    @After
    fun tearDown() {
        syncs.forEach { it.stop() }
        collectors.cancel()
        radio.close()
    }

    @Test
    fun applicationCrdtsMergeCommutativelyIdempotentlyAndSurviveEncoding() {
        // GCounter: per-node maximum
        val ga = GCounter().apply { increment("a", 3) }
        val gb = GCounter().apply { increment("b", 2); increment("a", 1) }
        val gab = ga.copy().apply { merge(gb) }
        val gba = gb.copy().apply { merge(ga) }
        // ga holds a=3; gb holds b=2 and a=1. Taking the maximum for each node gives a=3 and b=2,
        // so the value is 5 in both orders, not the sum 6.
        assertEquals(5, gab.value)
        assertEquals(5, gba.value)
        // Merging gb a second time changes nothing, since its maxima are already taken.
        gab.merge(gb)
        assertEquals(5, gab.value)
        assertEquals(5, GCounter.decode(gab.encode()).value)

        // PNCounter: both halves merge the same way
        val pa = PNCounter().apply { increment("a", 5); decrement("a", 1) }
        val pb = PNCounter().apply { decrement("b", 2) }
        val pab = pa.copy().apply { merge(pb) }
        val pba = pb.copy().apply { merge(pa) }
        // pa is +5 and -1 on a, and pb is -2 on b, so the merged value is 5 - 1 - 2 = 2 in both
        // orders.
        assertEquals(2, pab.value)
        assertEquals(2, pba.value)
        // pab already holds pa's entries, so merging pa again leaves 2.
        pab.merge(pa)
        assertEquals(2, pab.value)
        assertEquals(2, PNCounter.decode(pab.encode()).value)

        // LWWRegister: the later write wins; equal times go to the higher node id
        fun reg(node: String, value: String, ts: Long) =
            LWWRegister(node, value, ts, encoder = { v: String -> v.encodeToByteArray() }, decoder = { it.decodeToString() })
        assertEquals("late", reg("a", "early", 100).apply { merge(reg("b", "late", 200)) }.value)
        assertEquals("late", reg("b", "late", 200).apply { merge(reg("a", "early", 100)) }.value)
        // Both writes carry timestamp 100, so b wins whichever side merges; the next line merges
        // the loser twice to show idempotence.
        assertEquals("bee", reg("a", "ay", 100).apply { merge(reg("b", "bee", 100)) }.value)
        assertEquals("bee", reg("b", "bee", 100).apply { merge(reg("a", "ay", 100)); merge(reg("a", "ay", 100)) }.value)
        // decode is called on an instance, which carries its own decoder lambda; the timestamp
        // survives along with the value.
        val decoded = reg("n1", "text", 42).let { it.decode(it.encode()) }
        assertEquals("text", decoded.value)
        assertEquals(42L, decoded.timestamp)

        // VectorClock: per-key maximum, causal comparison
        val va = VectorClock(mapOf("a" to 2))
        val vb = VectorClock(mapOf("a" to 1, "b" to 1))
        // va is ahead on a and vb is ahead on b, so neither happened before the other.
        assertTrue(va.concurrent(vb))
        val vab = va.copy().apply { merge(vb) }
        val vba = vb.copy().apply { merge(va); merge(va) }
        // a is max(2, 1) = 2, and b comes from vb alone as 1.
        assertEquals(mapOf("a" to 2, "b" to 1), vab.toMap())
        assertEquals(vab.toMap(), vba.toMap())
        // vb is at or below vab in every key and lower on a, so it happened before.
        assertTrue(vb.happenedBefore(vab))
        assertEquals(vab.toMap(), VectorClock.decode(vab.encode()).toMap())
    }

    @Test
    fun crdtPackageMergesCommutativelyIdempotentlyAndSurvivesSerialization() {
        val ga = CGCounter("a").apply { increment(3) }
        val gb = CGCounter("b").apply { increment(2) }
        // 3 from a plus 2 from b is 5, whichever side merges.
        assertEquals(5, ga.merge(gb).getValue())
        assertEquals(5, gb.merge(ga).getValue())
        // Merging gb into an already merged value gives an equal object, so equality compares
        // state.
        assertEquals(ga.merge(gb), ga.merge(gb).merge(gb))
        assertEquals(ga.merge(gb), CGCounter.deserialize(ga.merge(gb).serialize()))

        val pa = CPNCounter("a").apply { increment(5); decrement(2) }
        val pb = CPNCounter("b").apply { decrement(1) }
        // pa is +5 and -2 on a, and pb is -1 on b: 5 - 2 - 1 = 2.
        assertEquals(2, pa.merge(pb).getValue())
        assertEquals(2, pb.merge(pa).merge(pa).getValue())
        assertEquals(2, CPNCounter.deserialize(pa.merge(pb).serialize()).getValue())

        val ra = CLWWRegister<String>("a").apply { set("early", 100) }
        val rb = CLWWRegister<String>("b").apply { set("late", 200) }
        assertEquals("late", ra.merge(rb).get())
        assertEquals("late", rb.merge(ra).merge(ra).get())
        val tieA = CLWWRegister<String>("a").apply { set("ay", 100) }
        val tieB = CLWWRegister<String>("b").apply { set("bee", 100) }
        // Tied timestamps must resolve the same way in both orders; the test checks that they
        // agree, not which side wins.
        assertEquals(tieA.merge(tieB).get(), tieB.merge(tieA).get())
        val restored = CLWWRegister.deserialize(ra.merge(rb).serialize())
        assertEquals("late", restored.get())
        // The merged register keeps the replica id of ra, the receiver of merge.
        assertEquals("a", restored.getReplicaId())
        assertEquals(ra.merge(rb), restored)

        val sa = ORSet<String>("a").apply { add("red"); add("blue") }
        // b takes red and blue from a's state, then removes the blue it has seen.
        val sb = ORSet<String>("b").apply { add("green") }.merge(sa).apply { remove("blue") }
        sa.add("blue") // a concurrent re-add survives b's remove
        // Red and green come from both sides, and blue stays because a's later add is not among
        // what b removed.
        assertEquals(setOf("red", "blue", "green"), sa.merge(sb).getElements())
        assertEquals(sa.merge(sb).getElements(), sb.merge(sa).merge(sa).getElements())
        // b on its own still lacks blue.
        assertEquals(setOf("red", "green"), sb.getElements())
        val back = ORSet.deserialize(sb.serialize())
        assertEquals(sb.getElements(), back.getElements())
        // The round trip must restore an object equal to sb, not only the same elements.
        assertEquals(sb, back)
    }

    @Test
    fun orSetKeepsElementsWithColonsAndSemicolonsThroughSerialization() {
        // Elements holding ':', ';' and '%' must come back unchanged, and the removed 'a;b' must
        // stay removed.
        val set = ORSet<String>("a").apply { add("at 10:30"); add("a;b"); add("100%"); add("plain"); remove("a;b") }
        val back = ORSet.deserialize(set.serialize())
        assertEquals(setOf("at 10:30", "100%", "plain"), back.getElements())
        assertEquals(set, back)
    }

    @Test
    fun crdtPackageRegisterKeepsASecondWriteInTheSameMillisecond() {
        // Both writes carry timestamp 100, and the later set still replaces the value.
        val register = CLWWRegister<String>("a").apply { set("first", 100); set("second", 100) }
        assertEquals("second", register.get())
    }

    @Test
    fun crdtSyncManagerMergesAnUpdateAndIgnoresAStaleOne() = runBlocking {
        val fromA = CopyOnWriteArrayList<ByteArray>()
        val fromB = CopyOnWriteArrayList<ByteArray>()
        // Each manager's send lambda only appends outgoing bytes to a list, so the test chooses
        // what reaches the peer and in what order.
        val a = CRDTSyncManager("A") { fromA += it }
        val b = CRDTSyncManager("B") { fromB += it }
        val updatesOnB = CopyOnWriteArrayList<String>()
        b.onUpdate = { updatesOnB += it }
        val likesA = GCounter()
        val likesB = GCounter()
        val scoreA = PNCounter()
        val scoreB = PNCounter()
        a.register("likes", likesA, CRDTType.G_COUNTER)
        b.register("likes", likesB, CRDTType.G_COUNTER)
        a.register("score", scoreA, CRDTType.PN_COUNTER)
        b.register("score", scoreB, CRDTType.PN_COUNTER)

        likesA.increment("A", 2); a.notifyUpdate("likes")
        likesA.increment("A"); a.notifyUpdate("likes")
        scoreA.decrement("A", 4); a.notifyUpdate("score")
        // There is one outgoing message per notifyUpdate: likes after +2, likes after +1 more, and
        // score after -4.
        assertEquals(3, fromA.size)

        // The radio delivers the newer state first, then the older one late
        b.processIncoming(fromA[1], "A")
        // fromA[1] carries likes at 3 and fromA[2] carries score at -4; each sets B's replica and
        // raises one update.
        b.processIncoming(fromA[2], "A")
        assertEquals(3, likesB.value)
        assertEquals(-4, scoreB.value)
        assertEquals(listOf("likes", "score"), updatesOnB)
        // fromA[0] is the older likes state of 2, so it raises no update and likes stays 3.
        b.processIncoming(fromA[0], "A")
        assertEquals(listOf("likes", "score"), updatesOnB)
        assertEquals(3, likesB.value)

        // B's own update goes back to A and adds up; A ignores its own echo
        likesB.increment("B", 5); b.notifyUpdate("likes")
        // B's 5 merges with A's 3 to give 8, and A's own first message coming back changes
        // nothing.
        a.processIncoming(fromB.single(), "B")
        a.processIncoming(fromA[0], "A")
        assertEquals(8, likesA.value)
    }

    @Test
    fun crdtSyncManagerCarriesARegisterToThePeer() = runBlocking {
        val fromA = CopyOnWriteArrayList<ByteArray>()
        val a = CRDTSyncManager("A") { fromA += it }
        val b = CRDTSyncManager("B") {}
        fun reg(node: String) = LWWRegister<String>(node, encoder = { it.encodeToByteArray() }, decoder = { it.decodeToString() })
        val titleA = reg("A")
        val titleB = reg("B")
        a.register("title", titleA, CRDTType.LWW_REGISTER)
        b.register("title", titleB, CRDTType.LWW_REGISTER)

        titleA.set("hello"); a.notifyUpdate("title")
        b.processIncoming(fromA.single(), "A")
        // B's register, never set, takes A's value from a single message.
        assertEquals("hello", titleB.value)
    }

    @Test
    fun crdtSyncBringsEveryTypeToThePeer() = runBlocking {
        val registryA = CrdtRegistry("A")
        val registryB = CrdtRegistry("B")
        val syncA = sync(registryA, "A")
        val syncB = sync(registryB, "B")
        val eventsOnB = CopyOnWriteArrayList<CrdtUpdateEvent>()
        // UNDISPATCHED makes the collector subscribe before any registration below.
        collectors.launch(start = CoroutineStart.UNDISPATCHED) { registryB.updateFlow.collect { eventsOnB += it } }

        registryA.register("likes", CGCounter("A").apply { increment(3) }, CrdtTypeId.G_COUNTER)
        registryA.register("score", CPNCounter("A").apply { increment(5); decrement(2) }, CrdtTypeId.PN_COUNTER)
        registryA.register("title", CLWWRegister<String>("A").apply { set("hello", 100) }, CrdtTypeId.LWW_REGISTER)
        registryA.register("tags", ORSet<String>("A").apply { add("red"); add("blue") }, CrdtTypeId.OR_SET)
        // B already holds its own likes at 2; score, title and tags exist only on A.
        registryB.register("likes", CGCounter("B").apply { increment(2) }, CrdtTypeId.G_COUNTER)

        syncA.syncAll("B")
        // likes is 3 from A plus 2 from B, which gives 5; B must also have created score, title
        // and tags.
        awaitTrue { registryB.list().size == 4 && registryB.get<CGCounter>("likes")!!.getValue() == 5L }
        // score is 5 - 2 = 3.
        assertEquals(3L, registryB.get<CPNCounter>("score")!!.getValue())
        assertEquals("hello", registryB.get<CLWWRegister<String>>("title")!!.get())
        assertEquals(setOf("red", "blue"), registryB.get<ORSet<String>>("tags")!!.getElements())
        // Every CRDT on B has replica id B, including those first seen from A.
        assertEquals(setOf("B"), registryB.list().map { registryB.getMetadata(it)!!.crdt.getReplicaId() }.toSet())
        awaitTrue { eventsOnB.any { it is CrdtUpdateEvent.Merged && it.name == "likes" } }
        // The name B did not know yields a Registered event, while likes yields Merged.
        assertTrue(eventsOnB.contains(CrdtUpdateEvent.Registered("tags", CrdtTypeId.OR_SET)))

        // B's replicas change and sync back (broadcast); A merges into the ones it has
        registryB.get<CGCounter>("likes")!!.increment()
        registryB.get<CLWWRegister<String>>("title")!!.set("bye", 200)
        registryB.get<ORSet<String>>("tags")!!.remove("red")
        syncB.syncAll()
        // A's likes becomes B's 5 plus B's own increment, 6, and tags loses the red that B
        // removed.
        awaitTrue { registryA.get<CGCounter>("likes")!!.getValue() == 6L }
        awaitTrue { registryA.get<ORSet<String>>("tags")!!.getElements() == setOf("blue") }
        assertEquals("bye", registryA.get<CLWWRegister<String>>("title")!!.get())
        assertEquals(setOf("A"), registryA.list().map { registryA.getMetadata(it)!!.crdt.getReplicaId() }.toSet())
        // No sync failed on either side, and the radio reported no errors.
        assertEquals(0L, syncA.getStats().failedSyncs + syncB.getStats().failedSyncs)
        assertTrue(radio.errors.isEmpty())
    }

    @Test
    fun crdtSyncRefusesAnLwwMapSnapshot() = runBlocking {
        val registryA = CrdtRegistry("A")
        val registryB = CrdtRegistry("B")
        val syncA = sync(registryA, "A")
        val syncB = sync(registryB, "B")
        // The type tag is the caller's; a counter's bytes stand in for the map's state
        registryA.register("prefs", CGCounter("A").apply { increment(2) }, CrdtTypeId.LWW_MAP)

        syncA.syncCrdt("prefs", "B")
        // B counts the refused snapshot as one failed sync and registers nothing under prefs.
        awaitTrue { syncB.getStats().failedSyncs == 1L }
        assertTrue(!registryB.has("prefs"))

        // Where B has the map too, its state is not marked merged at A's version
        registryB.register("prefs", CGCounter("B"), CrdtTypeId.LWW_MAP)
        syncA.syncCrdt("prefs", "B")
        awaitTrue { syncB.getStats().failedSyncs == 2L }
        // B's own prefs stays at version 0, so the refused merge did not bump it.
        assertEquals(0L, registryB.getMetadata("prefs")!!.version)
    }

    @Test
    fun crdtSyncMergeOfAnOlderStateKeepsTheLocalVersionAhead() = runBlocking {
        val registryA = CrdtRegistry("A")
        val registryB = CrdtRegistry("B")
        val syncA = sync(registryA, "A")
        val syncB = sync(registryB, "B")
        registryA.register("likes", CGCounter("A").apply { increment() }, CrdtTypeId.G_COUNTER)
        registryB.register("likes", CGCounter("B"), CrdtTypeId.G_COUNTER)
        // B's version goes to 3 with no change to its counter value.
        repeat(3) { registryB.markUpdated("likes") }

        syncA.syncCrdt("likes", "B")
        awaitTrue { syncB.getStats().successfulSyncs == 1L }
        assertEquals(1L, registryB.get<CGCounter>("likes")!!.getValue())
        // A's count of 1 merges in, and B's version moves to 4, one past its local 3.
        assertEquals(4L, registryB.getMetadata("likes")!!.version)
    }

    /**
     * Each CrdtSync sends through AppLinkRadio under its id and gets incoming bytes back as a
     * Packet addressed to itself, whose source is the sending node.
     */
    private fun sync(registry: CrdtRegistry, id: String) =
        CrdtSync(registry, FloodingRouter(id), id, radio.sendFrom(id)).also { s ->
            syncs += s
            radio.node(id) { bytes, from -> s.handleIncomingSync(Packet(source = from, destination = id, payload = bytes)) }
        }
}
