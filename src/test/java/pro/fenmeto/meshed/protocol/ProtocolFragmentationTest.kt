package pro.fenmeto.meshed.protocol

import java.nio.ByteBuffer
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.dsl.koinApplication
import pro.fenmeto.meshed.di.protocolModule

/** FragmentationProtocol at both ends of a link; the test hands the fragments across. */
class ProtocolFragmentationTest {

    @Test
    fun fragmentsAndReassemblesInAnyOrder() {
        // The sender as protocolModule builds it (MTU 512 from ProtocolConfig). Its singletons live in
        // the module object, so a second node is built directly.
        val koin = koinApplication { modules(protocolModule) }.koin
        val sender = koin.get<FragmentationProtocol>().also { koin.close() }
        val receiver = FragmentationProtocol()
        val reassembled = mutableListOf<Pair<String, ByteArray>>()
        receiver.onMessageReassembled = { peer, data -> reassembled += peer to data }
        val data = Random(7).nextBytes(2000)

        val fragments = sender.fragment(data)

        // 512-byte MTU minus the 8-byte header leaves 504 bytes per fragment: 4 fragments
        assertEquals(4, fragments.size)
        fragments.forEachIndexed { i, fragment ->
            assertTrue(fragment.size <= 512)
            val header = FragmentHeader.decode(fragment)!!
            assertEquals(i, header.fragmentIndex)
            assertEquals(4, header.totalFragments)
        }
        // MessageFragmenter's plan and its fragment(data, mtu) agree with the split
        val plan = receiver.getFragmentMetadata(data, 512)
        assertEquals(4, plan.fragmentCount)
        assertEquals(32, plan.totalOverhead)
        val viaInterface = (sender as MessageFragmenter).fragment(data, 512)
        assertEquals(fragments.map { it.drop(8) }, viaInterface.map { it.drop(8) })

        val results = listOf(2, 0, 3, 1).map { receiver.processFragment("A", fragments[it]) }

        assertEquals(listOf(null, null, null), results.take(3))
        assertArrayEquals(data, results[3])
        assertEquals(1, reassembled.size)
        assertEquals("A", reassembled[0].first)
        assertArrayEquals(data, reassembled[0].second)
        assertTrue(receiver.getBufferStats().isEmpty())
    }

    @Test
    fun duplicateIgnoredAndMissingFragmentGivesRetransmitRequest() {
        val sender = FragmentationProtocol(mtu = 64)
        val receiver = FragmentationProtocol()
        val missing = mutableListOf<Triple<String, Int, List<Int>>>()
        var completed = 0
        receiver.onFragmentMissing = { peer, id, indices -> missing += Triple(peer, id, indices) }
        receiver.onMessageReassembled = { _, _ -> completed++ }
        val data = Random(3).nextBytes(150)
        val fragments = sender.fragment(data) // 56 bytes each: 3 fragments
        val messageId = FragmentHeader.decode(fragments[0])!!.messageId

        assertNull(receiver.processFragment("A", fragments[0]))
        assertNull(receiver.processFragment("A", fragments[0]))
        val stats = receiver.getBufferStats().values.single()
        assertEquals(1, stats.fragmentsReceived)
        assertEquals(3, stats.fragmentsExpected)
        assertEquals(56, stats.bufferSizeBytes)

        // The last fragment arrives while fragment 1 is missing
        assertNull(receiver.processFragment("A", fragments[2]))
        assertEquals(listOf(Triple("A", messageId, listOf(1))), missing)
        val request = receiver.createRetransmitRequest("A", messageId, missing[0].third)
        val expected = ByteBuffer.allocate(7).put(FragmentationProtocol.RETRANSMIT_REQUEST)
            .putInt(messageId).putShort(1).array()
        assertArrayEquals(expected, request)

        // The resent fragment completes the message
        assertArrayEquals(data, receiver.processFragment("A", fragments[1]))
        assertEquals(1, completed)

        // Malformed fragments are refused
        assertNull(receiver.processFragment("A", ByteArray(5)))
        assertNull(receiver.processFragment("A", FragmentHeader(9, 3, 3).encode() + ByteArray(4)))
    }

    @Test
    fun incompleteMessageExpires() {
        val sender = FragmentationProtocol(mtu = 64)
        val receiver = FragmentationProtocol(fragmentTtlMs = 50)
        var completed = 0
        receiver.onMessageReassembled = { _, _ -> completed++ }
        val fragments = sender.fragment(ByteArray(150) { it.toByte() })

        receiver.processFragment("A", fragments[0])
        assertEquals(1, receiver.getBufferStats().size)
        Thread.sleep(120)

        // The next arriving fragment runs cleanupExpired, which drops A's stale partial message
        receiver.processFragment("C", sender.fragment(ByteArray(100))[0])
        assertEquals(listOf("C"), receiver.getBufferStats().keys.map { it.substringBefore(':') })

        // A's remaining fragments no longer complete it
        assertNull(receiver.processFragment("A", fragments[1]))
        assertNull(receiver.processFragment("A", fragments[2]))
        assertEquals(0, completed)
    }
}
