/*
 * Maps each CRDT kind to the numeric code stored in a sync frame's type byte.
 */
package pro.fenmeto.meshed.application

/**
 * Supported CRDT types.
 */
enum class CRDTType(val value: Int) {
    G_COUNTER(0),    // Grow-only counter
    PN_COUNTER(1),   // Positive-negative counter
    G_SET(2),        // Grow-only set
    OR_SET(3),       // Observed-remove set
    LWW_REGISTER(4), // Last-writer-wins register
    MV_REGISTER(5);  // Multi-value register

    companion object {
        /**
         * Any code outside 0–5 falls back to G_COUNTER instead of failing.
         */
        fun fromValue(value: Int): CRDTType =
            values().find { it.value == value } ?: G_COUNTER
    }
}
