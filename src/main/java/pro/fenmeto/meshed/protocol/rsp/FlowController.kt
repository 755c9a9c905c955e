/*
 * Tracks per-peer send and receive windows behind one coroutine Mutex, so each public call reads
 * and changes the two maps as one step. A sender calls canSend or getAvailableSpace, then markSent
 * to take a sequence number and count it in flight, then markAcknowledged as acks arrive. Incoming
 * WINDOW_UPDATE packets go to processWindowUpdate, which resizes the send window. On the receive
 * side, processReceivedMessage checks each arrival against the expected sequence,
 * advanceReceiveWindow moves that point after delivery, and sendWindowUpdate encodes the local
 * window and hands it to onSendPacket. A peer's window is created from defaultWindowSize the first
 * time it is needed.
 */
package pro.fenmeto.meshed.protocol.rsp

import java.nio.ByteBuffer
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Flow controller using Selective Repeat with receive window advertisement.
 *
 * Each peer maintains separate send and receive windows.
 *
 * Send side: Tracks how many packets we can send, bounded by:
 * - Peer's advertised receive window
 * - Local congestion window (cwnd) supplied by the caller
 *
 * Receive side: Tracks what we can receive and advertises to peer.
 *
 * Design notes:
 * - Uses per-peer windows for Mesh topology
 * - Window advertisement prevents receiver overflow
 */
class FlowController(
    private val defaultWindowSize: Int = 16,
    private val onSendPacket: (packet: ByteArray, toPeer: String) -> Unit
) {
    /**
     * A coroutine Mutex is not reentrant, and no method here calls another public method while
     * holding it.
     */
    private val mutex = Mutex()

    // Per-peer send windows (bounded by peer's advertised window)
    private val sendWindows = mutableMapOf<String, SendWindow>()

    // Per-peer receive windows (what we advertise to peer)
    private val receiveWindows = mutableMapOf<String, ReceiveWindow>()

    // Callback when a window size is advertised or updated
    var onWindowUpdate: ((peer: String, newSize: Int) -> Unit)? = null

    /**
     * Check if we can send more packets to a peer.
     *
     * Effective window = min(peer's receive window, effectiveCwnd)
     *
     * @param effectiveCwnd Minimum cwnd across all paths to this peer
     * @return true if we can send more packets
     */
    suspend fun canSend(peer: String?, effectiveCwnd: Int): Boolean = mutex.withLock {
        // A null peer can never send, and no window is created for it.
        if (peer == null) return false
        val window = sendWindows.getOrPut(peer) {
            SendWindow(defaultWindowSize)
        }
        // Example: advertised size 16, cwnd 4 and 3 in flight give min 4, and 3 < 4 allows one
        // more packet; at 4 in flight the result is false.
        val effectiveWindow = minOf(window.size, effectiveCwnd)
        return window.inFlight < effectiveWindow
    }

    /**
     * Get available send space for a peer.
     */
    suspend fun getAvailableSpace(peer: String?, effectiveCwnd: Int): Int = mutex.withLock {
        if (peer == null) return 0
        val window = sendWindows.getOrPut(peer) {
            SendWindow(defaultWindowSize)
        }
        val effectiveWindow = minOf(window.size, effectiveCwnd)
        // maxOf clamps to zero when the window shrank below what is already in flight; size cut to
        // 2 with 5 in flight gives 0, not -3.
        return maxOf(0, effectiveWindow - window.inFlight)
    }

    /**
     * Mark a packet as sent.
     *
     * @return The sequence number assigned to this packet
     */
    suspend fun markSent(peer: String?): Int = mutex.withLock {
        // A null peer gets 0 without touching any window.
        if (peer == null) return 0
        val window = sendWindows.getOrPut(peer) {
            SendWindow(defaultWindowSize)
        }

        // The value is read before the increment, so each call returns the current nextSequence
        // and the following call returns one more.
        val seqNum = window.nextSequence
        window.inFlight++
        window.nextSequence++
        window.lastWindowUpdate = System.currentTimeMillis()
        return seqNum
    }

    /**
     * Mark a packet as acknowledged.
     */
    suspend fun markAcknowledged(peer: String?, sequenceNum: Int): Unit = mutex.withLock {
        // Acks for unknown or null peers are ignored, and an ack never creates a window.
        val window = sendWindows[peer] ?: return
        // Each ack frees exactly one in-flight slot, even one that arrives late after a
        // retransmission, so callers report each packet once. unackedSequence only moves forward;
        // with unacked 5, an ack for 7 sets it to 8, and a later ack for 6 leaves it there.
        window.inFlight = maxOf(0, window.inFlight - 1)
        if (sequenceNum >= window.unackedSequence) {
            window.unackedSequence = sequenceNum + 1
            window.lastWindowUpdate = System.currentTimeMillis()
        }
    }

    /**
     * Process received message with window check.
     *
     * @return true if message is in-order (can be delivered immediately)
     */
    suspend fun processReceivedMessage(peer: String?, sequenceNum: Int): Boolean = mutex.withLock {
        if (peer == null) return false

        val window = receiveWindows.getOrPut(peer) {
            ReceiveWindow(defaultWindowSize)
        }

        val isInOrder = sequenceNum == window.expectedSequence

        // Example with expected 10 and size 16: seq 10 is in order and expected becomes 11; seq 20
        // goes into selectiveAcks; seq 26 or more, or anything below 10, is never stored there.
        // The gap is computed in Long so it cannot overflow Int.
        if (isInOrder) {
            // Only one step is taken, even if later sequences already sit in selectiveAcks;
            // advanceReceiveWindow moves past them.
            window.expectedSequence++
        } else if (sequenceNum > window.expectedSequence &&
            sequenceNum.toLong() - window.expectedSequence.toLong() < window.size.toLong()
        ) {
            window.selectiveAcks.add(sequenceNum)
        }

        if (sequenceNum > window.highestReceived) {
            window.highestReceived = sequenceNum
        }

        return isInOrder
    }

    /**
     * Advance receive window after delivering sequential messages.
     */
    suspend fun advanceReceiveWindow(peer: String?, newExpectedSequence: Int): Unit = mutex.withLock {
        val window = receiveWindows[peer] ?: return
        window.expectedSequence = newExpectedSequence
        // Sequences below the new expected point are dropped from the selective-ack set. The value
        // is assigned directly, so it can also move backwards.
        window.selectiveAcks.removeIf { it < newExpectedSequence }
    }

    /**
     * Check if we should send a window update.
     */
    suspend fun shouldAdvertiseWindow(peer: String?): Boolean = mutex.withLock {
        val window = receiveWindows[peer] ?: return false
        return window.shouldAdvertiseWindow()
    }

    /**
     * Create and send a window update packet.
     */
    suspend fun sendWindowUpdate(peer: String?): Unit = mutex.withLock {
        if (peer == null) return
        val window = receiveWindows[peer] ?: return

        // Build WINDOW_UPDATE packet: [type:1][windowSize:4][nextExpectedSeq:4][sackCount:1]
        val packet = ByteArray(1 + 4 + 4 + 1)
        // processWindowUpdate checks byte 0 against this same type value.
        packet[0] = 0x03  // WINDOW_UPDATE type

        // The view starts at offset 1 and spans 9 bytes, so the two big-endian ints fill bytes 1
        // to 8 and the count byte lands at 9.
        val buffer = ByteBuffer.wrap(packet, 1, 9)
        buffer.putInt(window.size)
        buffer.putInt(window.expectedSequence)
        buffer.put(0.toByte())  // No selective ACKs

        // Both callbacks run while the mutex is held, so they must not call back into this
        // controller, or they would wait forever for the lock.
        onSendPacket(packet, peer)
        window.lastAdvertised = System.currentTimeMillis()

        onWindowUpdate?.invoke(peer, window.size)
    }

    /**
     * Process received WINDOW_UPDATE packet.
     *
     * @return Peer's new window size
     */
    suspend fun processWindowUpdate(peer: String?, data: ByteArray): Int? = mutex.withLock {
        if (peer == null) return null
        // Input shorter than the 10-byte layout, or with another type byte, is rejected before
        // parsing.
        if (data.size < 10 || data[0].toInt() != 0x03) return null

        try {
            val buffer = ByteBuffer.wrap(data, 1, 9)
            val newSize = buffer.getInt()
            buffer.getInt()  // next expected sequence, not used here

            // Update send window for this peer
            val window = sendWindows.getOrPut(peer) {
                SendWindow(defaultWindowSize)
            }
            // The advertised size replaces the send window as is. inFlight is left alone, so a
            // smaller window blocks sends until acks drain it.
            window.size = newSize
            window.lastWindowUpdate = System.currentTimeMillis()

            onWindowUpdate?.invoke(peer, newSize)
            return newSize
        } catch (e: Exception) {
            // A parse error returns null, the same result as a malformed header.
            return null
        }
    }

    /**
     * Get send window snapshot for a peer.
     */
    suspend fun getSendWindow(peer: String?): SendWindow? = mutex.withLock {
        // Returns null for an unknown peer, otherwise a copy, so reassigning its fields leaves the
        // live window unchanged.
        sendWindows[peer]?.copy()
    }

    /**
     * Get receive window snapshot for a peer.
     */
    suspend fun getReceiveWindow(peer: String?): ReceiveWindow? = mutex.withLock {
        receiveWindows[peer]?.copy()
    }

    /**
     * Get total in-flight packets across all peers.
     */
    suspend fun getTotalInFlight(): Int = mutex.withLock {
        // Only send windows count, so a peer that has only received data adds nothing.
        sendWindows.values.sumOf { it.inFlight }
    }

    /**
     * Reset windows for a peer.
     */
    suspend fun resetWindows(peer: String?) = mutex.withLock {
        // The next call for this peer rebuilds both windows from defaultWindowSize.
        sendWindows.remove(peer)
        receiveWindows.remove(peer)
    }

    /**
     * Clear all windows.
     */
    suspend fun clear() = mutex.withLock {
        sendWindows.clear()
        receiveWindows.clear()
    }

    /**
     * Get all active peer connections.
     */
    suspend fun getActivePeers(): Set<String> = mutex.withLock {
        (sendWindows.keys + receiveWindows.keys).toSet()
    }
}
