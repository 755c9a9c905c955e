/*
 * Models routing control messages as a closed set of three variants, each with a raw byte payload,
 * so a `when` over them needs no else branch. The generated data-class equals and hashCode compare
 * ByteArray by reference, so each variant overrides both to compare array contents instead.
 */
package pro.fenmeto.meshed.routing

/**
 * Typed routing control messages.
 */
sealed class RouterControlMessage {

    /**
     * Route request message.
     */
    data class RouteRequest(
        val data: ByteArray,
        val destinationId: String?,
        val requestId: Int
    ) : RouterControlMessage() {
        /**
         * Two requests are equal only when payload bytes, destinationId and requestId all match;
         * the javaClass check turns away other types before the cast.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as RouteRequest
            if (!data.contentEquals(other.data)) return false
            if (destinationId != other.destinationId) return false
            if (requestId != other.requestId) return false
            return true
        }

        override fun hashCode(): Int {
            // Combines the fields with the usual multiplier 31 and treats a null destinationId as
            // 0, so equal requests always give equal hashes.
            var result = data.contentHashCode()
            result = 31 * result + (destinationId?.hashCode() ?: 0)
            result = 31 * result + requestId
            return result
        }
    }

    /**
     * Route reply message.
     */
    data class RouteReply(
        val data: ByteArray,
        val destination: String?
    ) : RouterControlMessage() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as RouteReply
            if (!data.contentEquals(other.data)) return false
            if (destination != other.destination) return false
            return true
        }

        override fun hashCode(): Int {
            var result = data.contentHashCode()
            result = 31 * result + (destination?.hashCode() ?: 0)
            return result
        }
    }

    /**
     * Route error message.
     */
    data class RouteError(
        val data: ByteArray
    ) : RouterControlMessage() {
        /**
         * A RouteError whose bytes match a RouteReply's is still unequal to it, because the
         * javaClass check sees different classes.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as RouteError
            if (!data.contentEquals(other.data)) return false
            return true
        }

        override fun hashCode(): Int {
            return data.contentHashCode()
        }
    }
}
