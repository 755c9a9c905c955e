/*
 * Holds the flow-control window counters; sending is allowed while inFlight stays below size.
 */
package pro.fenmeto.meshed.protocol.rsp

/**
 * Send window for flow control
 */
data class SendWindow(
    var size: Int = 16,
    var unackedSequence: Int = 0,
    var nextSequence: Int = 0,
    var inFlight: Int = 0,
    var lastWindowUpdate: Long = System.currentTimeMillis()
) {
    fun canSend(): Boolean = inFlight < size

    /**
     * e.g. size 16 with inFlight 10 gives 6.
     */
    fun getAvailableSpace(): Int = size - inFlight
}
