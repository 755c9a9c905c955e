/*
 * Runs two file-transfer implementations end to end over the in-memory AppLinkRadio.
 * FileTransferManager nodes use 16-byte chunks and a send function from radio.sendFrom, and their
 * processIncoming is registered as the node's inbox handler. FileTransfer nodes use 1024-byte
 * chunks, a FloodingRouter and a save directory per node, and incoming bytes are wrapped in a
 * Packet before handleIncomingMessage. Loss, corruption and pauses come from setting radio.drop,
 * which sees each frame before it is delivered. Results are polled with awaitTrue because delivery
 * runs on the radio's own coroutines, not on the test thread.
 */
package pro.fenmeto.meshed.application

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import pro.fenmeto.meshed.application.filetransfer.FileTransfer
import pro.fenmeto.meshed.application.filetransfer.FileTransfer.TransferState
import pro.fenmeto.meshed.core.Packet
import pro.fenmeto.meshed.routing.flooding.FloodingRouter

/**
 * File transfer between two nodes, both classes: FileTransferManager and filetransfer/FileTransfer.
 * The test plays only the radio (AppLinkRadio) and loses frames where a branch needs it.
 */
class AppFileTransferTest {
    /**
     * JUnit 4 builds a fresh instance for each test method, so the radio's frames, drop rule and
     * inboxes never carry over from one test to the next.
     */
    private val radio = AppLinkRadio()
    /**
     * Filled only by the manager and fileTransfer helpers, so that tearDown can stop every node
     * those helpers built.
     */
    private val managers = mutableListOf<FileTransferManager>()
    private val transfers = mutableListOf<FileTransfer>()
    /**
     * Created when the instance is built. Source files are written here and each FileTransfer node
     * saves into saved-<id> below it; tearDown deletes the whole tree.
     */
    private val dir: File = Files.createTempDirectory("happ13-ft").toFile()

    @After
    fun tearDown() {
        // Nodes are stopped first, then the radio scope is cancelled, and the directory is deleted
        // last.
        managers.forEach { it.dispose() }
        transfers.forEach { it.shutdown() }
        radio.close()
        dir.deleteRecursively()
    }

    /**
     * Lowercase hex with two digits per byte. It is used as the checksum passed to sendFile and to
     * compare against the checksum in the received metadata.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * A chunkSize of 16 spreads small payloads over several chunks: 100 bytes become ceil(100/16)
     * = 7 chunks, the count the first test asserts. maxRetries and retryIntervalMs set how many
     * times, and how often, unanswered frames are sent again.
     */
    private fun manager(id: String, maxRetries: Int = 3, retryIntervalMs: Long = 300) =
        FileTransferManager(id, chunkSize = 16, maxRetries = maxRetries, retryIntervalMs = retryIntervalMs, onSend = radio.sendFrom(id))
            .also { m -> managers += m; radio.node(id) { bytes, from -> m.processIncoming(bytes, from) } }

    /**
     * A chunkSize of 1024 splits 4500 bytes into five chunks (four full chunks and one of 404
     * bytes), and 8 KiB into eight. Each incoming frame becomes a Packet from the sender to this
     * node.
     */
    private fun fileTransfer(id: String) =
        FileTransfer(FloodingRouter(id), id, chunkSize = 1024, onSend = radio.sendFrom(id), saveDir = File(dir, "saved-$id"))
            .also { t -> transfers += t; radio.node(id) { bytes, from -> t.handleIncomingMessage(Packet(source = from, destination = id, payload = bytes)) } }

    /**
     * The first byte is checked against TransferMessageType.CHUNK before decoding, so only chunk
     * frames are decoded. If decode returns null, the result is false.
     */
    private fun isChunk(frame: AppLinkRadio.Frame, index: Int) =
        frame.bytes[0] == TransferMessageType.CHUNK && FileChunk.decode(frame.bytes)?.chunkIndex == index

    @Test
    fun managerSendsAFileOfSeveralChunks() = runBlocking {
        val a = manager("A")
        val b = manager("B")
        // A thread-safe list is used because the callbacks run on the radio's Default-dispatcher
        // coroutines while the test thread reads the list.
        val received = CopyOnWriteArrayList<Pair<FileMetadata, ByteArray>>()
        b.onFileReceived = { metadata, data -> received += metadata to data }
        val progress = CopyOnWriteArrayList<Double>()
        a.onProgress = { _, p -> progress += p.progressPercent }
        val data = ByteArray(100) { (it * 7).toByte() }

        // sendFile is awaited here and must return within 5 s; the receiving side is checked
        // separately below.
        withTimeout(5_000) { a.sendFile("B", "notes.txt", data, "text/plain", sha256(data)) }

        // The receiver's callback runs on the radio's coroutine, so it is polled rather than
        // assumed to have fired by the time sendFile returns.
        awaitTrue { received.size == 1 }
        val (metadata, bytes) = received.single()
        assertArrayEquals(data, bytes)
        assertEquals("notes.txt", metadata.fileName)
        assertEquals(7, metadata.totalChunks)
        assertEquals(metadata.checksum, sha256(bytes))
        // Progress must never go down, so sorting the list must leave it unchanged. The value is a
        // fraction: the first lies strictly between 0 and 1 and the last is exactly 1.0.
        assertEquals(progress.sorted(), progress.toList())
        assertTrue(progress.first() > 0.0 && progress.first() < 1.0)
        assertEquals(1.0, progress.last(), 0.0)
        assertEquals(0, a.getActiveTransferCount())
    }

    @Test
    fun managerSendsAnEmptyFile() = runBlocking {
        val a = manager("A")
        val b = manager("B")
        val received = CopyOnWriteArrayList<Pair<FileMetadata, ByteArray>>()
        b.onFileReceived = { metadata, data -> received += metadata to data }

        // With zero bytes there are no chunks, yet both sides must complete and leave no active
        // transfer.
        withTimeout(5_000) { a.sendFile("B", "empty.txt", ByteArray(0)) }

        awaitTrue { received.size == 1 }
        assertEquals("empty.txt", received.single().first.fileName)
        assertEquals(0, received.single().second.size)
        assertEquals(0, a.getActiveTransferCount())
        assertEquals(0, b.getActiveTransferCount())
    }

    @Test
    fun managerResendsALostChunkFailsWhenRetriesRunOutAndCancels() = runBlocking {
        val a = manager("A")
        val b = manager("B")
        val received = CopyOnWriteArrayList<ByteArray>()
        b.onFileReceived = { _, data -> received += data }
        val data = ByteArray(80) { it.toByte() }

        // Chunk 3 is lost once: the retry timer sends it again and the file arrives whole.
        val lost = AtomicBoolean(false)
        // drop runs inside the sender's send call for each frame. compareAndSet lets exactly one
        // chunk-3 frame to B be lost, so any resend of it passes.
        radio.drop = { it.to == "B" && isChunk(it, 3) && lost.compareAndSet(false, true) }
        withTimeout(5_000) { a.sendFile("B", "f.bin", data) }
        awaitTrue { received.size == 1 }
        assertArrayEquals(data, received.single())
        assertTrue(lost.get())

        // Nothing reaches B any more: after the retries the send fails instead of hanging.
        radio.drop = { it.to == "B" }
        // Every frame to B is now dropped, so B never answers. sendFile must throw the
        // RetriesExhausted singleton (checked with assertSame) rather than run into the 5 s
        // timeout.
        try {
            withTimeout(5_000) { a.sendFile("B", "g.bin", data) }
            fail("send should fail")
        } catch (e: FileTransferError) {
            assertSame(FileTransferError.RetriesExhausted, e)
        }
        // A failed send must still remove its transfer from the active set.
        assertEquals(0, a.getActiveTransferCount())

        // Cancel: with slow retries the send waits, until cancelTransfer ends it.
        val c = manager("C", retryIntervalMs = 60_000)
        // UNDISPATCHED runs sendFile on this thread up to its first suspension, so the transfer is
        // already registered when the next line reads the ids. runCatching keeps the expected
        // error inside the Deferred.
        val sending = async(start = CoroutineStart.UNDISPATCHED) { runCatching { c.sendFile("B", "h.bin", data) } }
        // single() also asserts that C has exactly one active transfer.
        val fileId = c.getActiveTransferIds().single()
        c.cancelTransfer(fileId)
        // The cancel must resume the suspended sendFile with TransferCancelled long before the 60
        // s retry interval would elapse.
        assertSame(FileTransferError.TransferCancelled, withTimeout(5_000) { sending.await() }.exceptionOrNull())
        assertEquals(0, c.getActiveTransferCount())
    }

    @Test
    fun managerSendsTheMetadataAgainWhenItIsLost() = runBlocking {
        val a = manager("A")
        val b = manager("B")
        val received = CopyOnWriteArrayList<ByteArray>()
        b.onFileReceived = { _, data -> received += data }
        val data = ByteArray(40) { it.toByte() }

        val lost = AtomicBoolean(false)
        // Only the first METADATA frame to B is lost, so the data can arrive only if the sender
        // sends the metadata again.
        radio.drop = { it.to == "B" && it.bytes[0] == TransferMessageType.METADATA && lost.compareAndSet(false, true) }
        withTimeout(5_000) { a.sendFile("B", "m.bin", data) }
        awaitTrue { received.size == 1 }
        assertArrayEquals(data, received.single())
        assertTrue(lost.get())
    }

    @Test
    fun fileTransferRequestAcceptChunksAndChecksum() = runBlocking {
        val a = fileTransfer("A")
        val b = fileTransfer("B")
        // With % 251, chunk k starts with the value 1024·k mod 251 = 20·k. The five chunks
        // therefore differ, and a chunk saved at the wrong offset changes the file.
        val content = ByteArray(4500) { (it % 251).toByte() }
        val source = File(dir, "photo.jpg").apply { writeBytes(content) }

        // sendFile returns the transfer id straight away; the transfer itself is then followed
        // through the sender's flow.
        val id = a.sendFile(source, "B")
        val senderFlow = a.getTransferFlow(id)!!
        val states = CopyOnWriteArrayList<FileTransfer.TransferProgress>()
        // Collection stops at the first COMPLETED state, which takeWhileIncluding still emits, so
        // states.last() is the completed progress.
        withTimeout(5_000) { senderFlow.takeWhileIncluding { it.state != TransferState.COMPLETED }.collect { states += it } }

        awaitTrue { b.getTransferProgress(id)?.state == TransferState.COMPLETED }
        // The receiver saves the file under its saveDir using the source's file name.
        assertArrayEquals(content, File(dir, "saved-B/photo.jpg").readBytes())
        val last = states.last()
        assertEquals(5, last.totalChunks)
        assertEquals(5, last.chunksTransferred)
        assertEquals(100, last.percentage)
        val receiver = b.getTransferProgress(id)!!
        assertEquals(4500L, receiver.bytesTransferred)
        // Each chunk is acknowledged back to the sender (CHUNK_ACK is message type 4)
        assertEquals(5, radio.frames.count { it.from == "B" && it.bytes[0].toInt() == 4 })
    }

    @Test
    fun fileTransferEmptyFileAndAShorterFileOverAnOlderOne() = runBlocking {
        val a = fileTransfer("A")
        val b = fileTransfer("B")

        // An empty file completes on the receiving side too.
        val id = a.sendFile(File(dir, "empty.txt").apply { writeBytes(ByteArray(0)) }, "B")
        // Even with no chunk to send, the receiver's state must reach COMPLETED and an empty file
        // must be written.
        awaitTrue { b.getTransferProgress(id)?.state == TransferState.COMPLETED }
        assertEquals(0L, File(dir, "saved-B/empty.txt").length())

        // A file of the same name, longer, is already saved: the new one replaces it whole.
        File(dir, "saved-B/notes.txt").writeBytes(ByteArray(3000) { 1 })
        // The new content is 1500 bytes over an existing 3000-byte file. If the file were
        // overwritten without truncating, bytes 1500 to 2999 would remain, so readBytes must equal
        // exactly the new 1500.
        val content = ByteArray(1500) { 2 }
        val id2 = a.sendFile(File(dir, "notes.txt").apply { writeBytes(content) }, "B")
        awaitTrue { b.getTransferProgress(id2)?.state == TransferState.COMPLETED }
        assertArrayEquals(content, File(dir, "saved-B/notes.txt").readBytes())
    }

    @Test
    fun fileTransferPauseResumeCancelAndChecksumMismatch() = runBlocking {
        val a = fileTransfer("A")
        val b = fileTransfer("B")
        // 8 KiB makes eight chunks of 1024 bytes, enough room to pause after two and before the
        // last.
        val content = ByteArray(8 * 1024) { (it % 13).toByte() }
        val source = File(dir, "big.bin").apply { writeBytes(content) }

        // Pause after two chunks: no more chunks while paused, the receiver is told; resume goes on
        // from where it stopped.
        val id = a.sendFile(source, "B")
        // The pause comes only once at least two chunks are counted. More may be counted by the
        // time it takes effect, which is why the check below is < 8 and not == 2.
        awaitTrue { (a.getTransferProgress(id)?.chunksTransferred ?: 0) >= 2 }
        a.pauseTransfer(id)
        // B learns of the pause only through a message, so its state is polled.
        awaitTrue { b.getTransferProgress(id)?.state == TransferState.PAUSED }
        // The first delay lets the sender settle before sampling. Two samples taken 250 ms apart
        // must be equal, meaning no chunk is counted while the transfer is paused.
        delay(250)
        val sentWhilePaused = a.getTransferProgress(id)!!.chunksTransferred
        delay(250)
        assertEquals(sentWhilePaused, a.getTransferProgress(id)!!.chunksTransferred)
        assertTrue(sentWhilePaused < 8)
        a.resumeTransfer(id)
        // After resuming, the transfer must complete, and the saved file must match byte for byte,
        // so no chunk was skipped or written twice across the pause.
        awaitTrue { b.getTransferProgress(id)?.state == TransferState.COMPLETED }
        assertArrayEquals(content, File(dir, "saved-B/big.bin").readBytes())
        assertEquals(8, a.getTransferProgress(id)!!.chunksTransferred)

        // Cancel: both sides drop the transfer, the receiver's flow ends with CANCELLED.
        val other = File(dir, "other.bin").apply { writeBytes(content) }
        val id2 = a.sendFile(other, "B")
        // B's flow exists only once B has seen the transfer, so it is awaited before the cancel.
        awaitTrue { b.getTransferFlow(id2) != null }
        val receiverFlow = b.getTransferFlow(id2)!!
        a.cancelTransfer(id2)
        // On the sender the entry is gone as soon as cancelTransfer returns. On B it goes only
        // after the cancel message arrives, hence the polling.
        assertNull(a.getTransferProgress(id2))
        awaitTrue { b.getTransferProgress(id2) == null }
        // The flow was fetched before the cancel and must still yield a CANCELLED state
        // afterwards.
        assertEquals(TransferState.CANCELLED, withTimeout(1_000) { receiverFlow.first() }.state)

        // A chunk corrupted on the way: the SHA-256 check fails the receiving side.
        val corrupt = File(dir, "corrupt.bin").apply { writeBytes(content.copyOf(2048)) }
        // Nothing is lost here. Every frame to B whose first byte is 3 has its last byte set to 99
        // in place, before the frame is recorded and delivered. The 2048 bytes make two chunks,
        // and both are altered.
        radio.drop = { frame ->
            if (frame.to == "B" && frame.bytes[0].toInt() == 3) frame.bytes[frame.bytes.size - 1] = 99
            false
        }
        val id3 = a.sendFile(corrupt, "B")
        awaitTrue { b.getTransferProgress(id3)?.state == TransferState.FAILED }
        // The failure reason is read from the first value of the receiver's flow.
        assertEquals("Checksum mismatch", withTimeout(1_000) { b.getTransferFlow(id3)!!.first() }.errorMessage)
    }
}

/** Emits values up to and including the first for which [predicate] is false. */
private fun <T> Flow<T>.takeWhileIncluding(predicate: (T) -> Boolean) = transformWhile { emit(it); predicate(it) }
