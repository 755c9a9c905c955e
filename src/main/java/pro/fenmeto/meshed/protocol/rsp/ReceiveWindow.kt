/*
 * Receive-side sequence state that decides when the window should be advertised again.
 */
package pro.fenmeto.meshed.protocol.rsp

data class ReceiveWindow(
    var size: Int = 16,
    var expectedSequence: Int = 0,
    var highestReceived: Int = -1,
    var selectiveAcks: MutableSet<Int> = mutableSetOf(),
    var lastAdvertised: Long = System.currentTimeMillis()
) {
    /**
     * With size 16 and expectedSequence 0, a highestReceived of 9 triggers (9 > 8); otherwise it
     * triggers after 1000 ms since lastAdvertised.
     */
    fun shouldAdvertiseWindow(): Boolean =
        highestReceived - expectedSequence > size / 2 ||
            System.currentTimeMillis() - lastAdvertised > 1000L
}
