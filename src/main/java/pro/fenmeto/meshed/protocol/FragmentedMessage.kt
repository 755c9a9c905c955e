/*
 * Collects one message's fragments into fixed slots indexed by fragment number, reports completion
 * once every slot is filled, and concatenates the slots in index order on reassembly; receivedTime
 * is set at construction and drives expiry.
 */
package pro.fenmeto.meshed.protocol

class FragmentedMessage(
    val messageId: Int,
    val totalFragments: Int,
    val source: String?
) {
    private val fragments = arrayOfNulls<ByteArray>(totalFragments)

    val receivedTime = System.currentTimeMillis()

    fun addFragment(index: Int, data: ByteArray): Boolean {
        // Out-of-range indices are rejected without being stored, and a repeated index overwrites
        // the earlier fragment.
        if (index < 0 || index >= fragments.size) return false

        fragments[index] = data
        return isComplete()
    }

    private fun isComplete(): Boolean {
        return fragments.all { it != null }
    }

    fun reassemble(): ByteArray? {
        if (!isComplete()) return null

        // Sizes are summed first so the result is allocated once; fragments of 15, 15 and 4 bytes
        // give 34, copied at offsets 0, 15 and 30.
        val totalSize = fragments.sumOf { it?.size ?: 0 }
        val result = ByteArray(totalSize)
        var offset = 0

        fragments.forEach { fragment ->
            fragment?.let {
                it.copyInto(result, offset)
                offset += it.size
            }
        }

        return result
    }

    fun getMissingFragments(): List<Int> {
        return fragments.indices.filter { fragments[it] == null }
    }

    fun isExpired(ttlMs: Long): Boolean {
        return System.currentTimeMillis() - receivedTime > ttlMs
    }

    fun getReceivedCount(): Int = fragments.count { it != null }

    fun getBufferSize(): Int {
        return fragments.filterNotNull().sumOf { it.size }
    }
}
