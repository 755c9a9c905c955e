/*
 * Contract for splitting a payload into MTU-sized fragments and feeding received fragments back
 * until a whole message comes out, with defaults for header size, fragment planning and empty
 * buffer stats.
 */
package pro.fenmeto.meshed.protocol

interface MessageFragmenter {
    fun fragment(data: ByteArray, mtu: Int): List<ByteArray>

    fun processFragment(source: String?, fragment: ByteArray): ByteArray?

    val headerSize: Int
        get() = 8

    fun getFragmentMetadata(data: ByteArray, mtu: Int): FragmentMetadata {
        val effectiveMtu = mtu - headerSize
        // Ceiling division by MTU minus header: 50 bytes at MTU 23 leaves 15 per fragment, so
        // (50+14)/15 = 4; an MTU no larger than the header gives 1.
        val fragmentCount = if (effectiveMtu <= 0) 1 else (data.size + effectiveMtu - 1) / effectiveMtu

        return FragmentMetadata(
            totalSize = data.size,
            fragmentCount = fragmentCount,
            maxFragmentSize = mtu,
            headerSize = headerSize
        )
    }

    fun setReassemblyCallback(callback: (String, ByteArray) -> Unit)

    fun clearBuffer(source: String?)

    fun clearAllBuffers()

    fun getBufferStats(): Map<String, BufferStats> {
        return emptyMap()
    }
}
