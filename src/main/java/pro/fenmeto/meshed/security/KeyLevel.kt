/*
 * Maps the three key hierarchy levels to stable integer codes 0, 1 and 2, and back again.
 */
package pro.fenmeto.meshed.security

/**
 * Key hierarchy levels.
 */
enum class KeyLevel(val value: Int) {
    /** Network-wide key shared by all devices */
    NETWORK(0),

    /** Application-specific key */
    APPLICATION(1),

    /** Device-to-device key */
    DEVICE(2);

    companion object {
        /**
         * Converts an integer value to KeyLevel.
         *
         * @param value Integer value
         * @return Corresponding KeyLevel or null if invalid
         */
        fun fromValue(value: Int): KeyLevel? {
            // Linear search over all levels; any code outside 0..2, such as 3 or -1, yields null.
            return values().find { it.value == value }
        }
    }
}
