/*
 * Request-response failures as throwable Exception subtypes; timeout, missing-service and
 * server-error cases carry details, while the others are singletons.
 */
package pro.fenmeto.meshed.application

sealed class RequestResponseError : Exception() {
    data class Timeout(val timeoutMs: Long) : RequestResponseError()
    data class ServiceNotFound(val service: String?) : RequestResponseError()
    data class ServerError(val errorMessage: String?) : RequestResponseError()
    object Cancelled : RequestResponseError()
    object Disposed : RequestResponseError()
    object TooManyPendingRequests : RequestResponseError()
}
