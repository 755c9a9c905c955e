package pro.fenmeto.meshed.protocol

import java.nio.ByteBuffer

/**
 * Fragment header structure (8 bytes)
 * ```
 * ┌────────────────────────────────┐
 * │ Message ID (4 bytes)           │
 * ├────────────────────────────────┤
 * │ Fragment Index (2 bytes)       │
 * ├────────────────────────────────┤
 * │ Total Fragments (2 bytes)      │
 * └────────────────────────────────┘
 * ```
 */
data class FragmentHeader(
    val messageId: Int,
    val fragmentIndex: Int,
    val totalFragments: Int
) {
    companion object {
        const val HEADER_SIZE = 8

        /**
         * Decode fragment header from byte array
         * @param data Byte array (at least 8 bytes)
         * @return FragmentHeader or null if data is invalid
         */
        fun decode(data: ByteArray): FragmentHeader? {
            if (data.size < HEADER_SIZE) return null

            val buffer = ByteBuffer.wrap(data)
            val messageId = buffer.int
            val fragmentIndex = buffer.short.toInt() and 0xFFFF
            val totalFragments = buffer.short.toInt() and 0xFFFF

            return FragmentHeader(messageId, fragmentIndex, totalFragments)
        }
    }

    /**
     * Encode fragment header to byte array
     */
    fun encode(): ByteArray {
        val buffer = ByteBuffer.allocate(HEADER_SIZE)
        buffer.putInt(messageId)
        buffer.putShort(fragmentIndex.toShort())
        buffer.putShort(totalFragments.toShort())
        return buffer.array()
    }

    /**
     * Order headers by fragment index
     */
    operator fun compareTo(other: FragmentHeader): Int {
        return fragmentIndex.compareTo(other.fragmentIndex)
    }
}
