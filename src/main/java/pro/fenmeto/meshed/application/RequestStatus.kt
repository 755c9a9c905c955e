/*
 * Lifecycle states of a pending request, each with a fixed integer code.
 */
package pro.fenmeto.meshed.application

// Status of a pending request.
enum class RequestStatus(val value: Int) {
    PENDING(0),
    COMPLETED(1),
    TIMEOUT(2),
    ERROR(3),
    CANCELLED(4)
}
