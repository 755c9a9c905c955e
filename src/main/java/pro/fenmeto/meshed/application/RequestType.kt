/*
 * Message kinds with the integer codes written as encode's first byte; unknown codes decode as
 * REQUEST.
 */
package pro.fenmeto.meshed.application

// Type of request message.
enum class RequestType(val value: Int) {
    REQUEST(0),
    RESPONSE(1),
    ERROR(2),
    ACK(3);
    companion object {
        fun fromValue(value: Int): RequestType {
            return values().find { it.value == value } ?: REQUEST
        }
    }
}
