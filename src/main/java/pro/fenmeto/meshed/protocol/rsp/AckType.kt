/*
 * Maps acknowledgment kinds to wire integers; unknown values decode as RECEIVED.
 */
package pro.fenmeto.meshed.protocol.rsp

enum class AckType(val value: Int) {
    RECEIVED(0),
    DELIVERED(1),
    READ(2);

    companion object {
        fun fromValue(value: Int) = entries.find { it.value == value } ?: RECEIVED
    }
}
