/*
 * Holds a topic name with optional metadata, and matches one topic, read as a pattern, against
 * another level by level.
 */
package pro.fenmeto.meshed.application

/**
 * Topic for publish-subscribe messaging.
 *
 * @property name The topic name
 * @property metadata Optional metadata
 */
data class Topic(
    val name: String?,
    val metadata: Map<String, String>? = null,
) {
    /**
     * Checks whether this topic, used as a pattern with `+` and `#` wildcards
     * over `/`-separated levels, matches [other].
     */
    fun matches(other: Topic): Boolean {
        // Identical names match, two null names included; a null on only one side then never
        // matches.
        if (this.name == other.name) return true
        val thisParts = this.name?.split("/") ?: return false
        val otherParts = other.name?.split("/") ?: return false
        var i = 0
        var j = 0
        while (i < thisParts.size && j < otherParts.size) {
            val pattern = thisParts[i]
            val value = otherParts[j]
            when {
                pattern == "#" -> return true // multi-level wildcard
                pattern == "+" || pattern == value -> { i++ ; j++ }
                else -> return false
            }
        }
        // Both sides must be used up, so a/+ matches a/b but not a/b/c.
        return i == thisParts.size && j == otherParts.size
    }
}
