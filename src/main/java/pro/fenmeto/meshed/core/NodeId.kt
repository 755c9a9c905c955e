/*
 * Non-blank node identifier wrapper with a reserved broadcast id.
 */
package pro.fenmeto.meshed.core

/**
 * Type-safe wrapper for node identifiers.
 */
@JvmInline
value class NodeId(val value: String) {
    init {
        require(value.isNotBlank()) { "NodeId cannot be blank" }
    }
    
    override fun toString(): String = value
    
    companion object {
        val BROADCAST = NodeId("broadcast")
        
        fun fromStringOrNull(value: String?): NodeId? {
            // Returns null for null or blank input instead of failing the init check.
            return value?.takeIf { it.isNotBlank() }?.let { NodeId(it) }
        }
    }
}
