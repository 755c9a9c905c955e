package pro.fenmeto.meshed.application

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Plays the radio between nodes of the application layer, and nothing more: bytes a node hands to
 * its send function (as it would to MeshNetwork.sendMessage) reach the destination node's handler
 * (as MeshNetwork.messages would carry them), one at a time and in order, unless [drop] says they
 * are lost on the way. Every frame that crosses is kept in [frames].
 */
internal class AppLinkRadio {
    data class Frame(val from: String, val to: String, val bytes: ByteArray)

    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val inboxes = ConcurrentHashMap<String, Channel<Frame>>()
    val frames = CopyOnWriteArrayList<Frame>()
    val errors = CopyOnWriteArrayList<Throwable>()

    /** Decides which frames are lost; sees every frame once. */
    @Volatile
    var drop: (Frame) -> Boolean = { false }

    /** Registers node [id], whose instance handles what reaches it with [handler] (bytes, sender). */
    fun node(id: String, handler: suspend (ByteArray, String) -> Unit) {
        val inbox = Channel<Frame>(Channel.UNLIMITED)
        inboxes[id] = inbox
        scope.launch {
            for (frame in inbox) runCatching { handler(frame.bytes, frame.from) }.onFailure { errors += it }
        }
    }

    /** The send function node [from] is built with; "broadcast" reaches every other node. */
    fun sendFrom(from: String): (ByteArray, String) -> Unit = { bytes, to ->
        val targets = if (to == "broadcast") inboxes.keys.filter { it != from } else listOf(to)
        for (target in targets) {
            val frame = Frame(from, target, bytes)
            if (!drop(frame)) {
                frames += frame
                inboxes[target]?.trySend(frame)
            }
        }
    }

    fun close() = scope.cancel()
}

/** Waits (bounded) until [condition] holds. */
internal suspend fun awaitTrue(timeoutMs: Long = 5_000, condition: () -> Boolean) =
    withTimeout(timeoutMs) { while (!condition()) delay(10) }
