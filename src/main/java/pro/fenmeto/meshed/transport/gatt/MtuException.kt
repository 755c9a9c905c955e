package pro.fenmeto.meshed.transport.gatt

/**
 * Exception related to MTU negotiation.
 *
 * @param error The MTU error with details
 */
class MtuException(
    val error: MtuError,
) : Exception(error.toString())
