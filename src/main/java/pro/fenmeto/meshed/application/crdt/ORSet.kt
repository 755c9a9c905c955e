/*
 * Tracks a set whose elements can be added and removed on several replicas and later reconciled by
 * merging. Every add stamps the element with a new tag in `added`; a remove copies the tags seen
 * so far into `removed`; an element is present while it has at least one add tag not yet removed.
 * `merge` unions both tag maps into a new instance, and `serialize` writes the replica id and both
 * maps as length-prefixed UTF-8 text.
 */
package pro.fenmeto.meshed.application.crdt

import java.util.concurrent.ConcurrentHashMap

/**
 * Observed-Remove Set (OR-Set)
 * A set CRDT that supports both add and remove operations.
 * Each element has unique tags (add-wins semantics).
 *
 * Serialization format:
 * [replicaIdLength:Int][replicaIdBytes][addedLength:Int][addedBytes][removedLength:Int][removedBytes]
 */
data class ORSet<E : Any>(
    private val replicaId: String?,
    private val added: ConcurrentHashMap<E, MutableSet<String>> = ConcurrentHashMap(),
    private val removed: ConcurrentHashMap<E, MutableSet<String>> = ConcurrentHashMap()
) : CrdtType<ORSet<E>> {

    override fun getReplicaId(): String = replicaId ?: ""

    /**
     * Add an element to the set
     */
    fun add(element: E) {
        // The tag joins the replica id with the current nanosecond clock, so a re-add after a
        // remove normally brings a tag that the earlier remove did not cover.
        val uniqueTag = "${replicaId ?: ""}-${System.nanoTime()}"
        added.compute(element) { _, ids -> (ids ?: mutableSetOf()).apply { add(uniqueTag) } }
    }

    /**
     * Remove an element from the set
     */
    fun remove(element: E) {
        // Only tags already in `added` are tombstoned, and an element never added is left
        // untouched; tags added later, locally or through merge, keep the element present.
        val tags = added[element] ?: return
        removed.compute(element) { _, ids -> (ids ?: mutableSetOf()).apply { addAll(tags) } }
    }

    /**
     * Check if element is present in the set
     * Element exists if it has add tags that are not in remove tags (add-wins)
     */
    fun contains(element: E): Boolean {
        val addTags = added[element] ?: return false
        val removeTags = removed[element] ?: return true // No remove tags = present
        // Example: adds give tags t1 and t2, a remove copies both so this returns false, then
        // another add gives t3, which is not in the removed set, so it returns true.
        return addTags.any { it !in removeTags }
    }

    /**
     * Get all elements in the set
     */
    fun getElements(): Set<E> {
        // Keys of `added` are never dropped, so removed elements stay as keys and are filtered out
        // here by `contains`.
        return added.keys.filter { contains(it) }.toSet()
    }

    /**
     * Merge with another OR-Set
     * Union of added tags and removed tags per element
     */
    override fun merge(other: ORSet<E>): ORSet<E> {
        // The merged instance keeps this side's replica id and gets fresh maps and tag sets, so
        // later adds or removes on it do not change either input's maps.
        val mergedAdded = ConcurrentHashMap<E, MutableSet<String>>()
        val mergedRemoved = ConcurrentHashMap<E, MutableSet<String>>()

        // Merge added elements
        (added.keys + other.added.keys).forEach { element ->
            val tags1 = added[element] ?: emptySet()
            val tags2 = other.added[element] ?: emptySet()
            mergedAdded[element] = (tags1 + tags2).toMutableSet()
        }

        // Merge removed elements
        (removed.keys + other.removed.keys).forEach { element ->
            val tags1 = removed[element] ?: emptySet()
            val tags2 = other.removed[element] ?: emptySet()
            mergedRemoved[element] = (tags1 + tags2).toMutableSet()
        }

        return ORSet(replicaId, mergedAdded, mergedRemoved)
    }

    override fun serialize(): ByteArray {
        // Serialize as simple format: key:tag1,tag2,tag3;key2:tag4,tag5
        // '%', ':' and ';' in a key are written as %25, %3A and %3B; other text is written as is
        fun key(element: E) = "$element".replace("%", "%25").replace(":", "%3A").replace(";", "%3B")
        val addedStr = added.entries.joinToString(";") { (element, tags) ->
            "${key(element)}:${tags.joinToString(",")}"
        }

        val removedStr = removed.entries.joinToString(";") { (element, tags) ->
            "${key(element)}:${tags.joinToString(",")}"
        }

        val replicaIdBytes = (replicaId ?: "").toByteArray(Charsets.UTF_8)
        val addedBytes = addedStr.toByteArray(Charsets.UTF_8)
        val removedBytes = removedStr.toByteArray(Charsets.UTF_8)

        // Three 4-byte length fields plus the three payloads; for replica id "a" with both maps
        // empty this is 4+1+4+0+4+0 = 13 bytes.
        val result = ByteArray(4 + replicaIdBytes.size + 4 + addedBytes.size + 4 + removedBytes.size)
        var offset = 0

        writeInt(result, offset, replicaIdBytes.size)
        offset += 4
        System.arraycopy(replicaIdBytes, 0, result, offset, replicaIdBytes.size)
        offset += replicaIdBytes.size

        writeInt(result, offset, addedBytes.size)
        offset += 4
        System.arraycopy(addedBytes, 0, result, offset, addedBytes.size)
        offset += addedBytes.size

        writeInt(result, offset, removedBytes.size)
        offset += 4
        System.arraycopy(removedBytes, 0, result, offset, removedBytes.size)

        return result
    }

    companion object {
        /**
         * Reads the layout serialize writes; elements come back as their text.
         */
        fun deserialize(bytes: ByteArray): ORSet<String> {
            var offset = 0
            val fields = List(3) {
                val len = readInt(bytes, offset)
                offset += 4
                String(bytes, offset, len, Charsets.UTF_8).also { offset += len }
            }
            // "key:tag1,tag2;key2:tag3" back to a map from element to its tags
            fun tagMap(text: String) = ConcurrentHashMap<String, MutableSet<String>>().apply {
                text.split(";").filter { it.isNotEmpty() }.forEach {
                    val key = it.substringBefore(":").replace("%3A", ":").replace("%3B", ";").replace("%25", "%")
                    put(key, it.substringAfter(":").split(",").toMutableSet())
                }
            }
            return ORSet(fields[0], tagMap(fields[1]), tagMap(fields[2]))
        }
    }
}
