/*
 * Non-blank packet identifier wrapper that can create random UUID ids or parse nullable strings.
 */
package pro.fenmeto.meshed.core

import java.util.UUID

/**
 * Type-safe wrapper for packet identifiers (UUIDs).
 */
@JvmInline
value class PacketId(val value: String) {
    init {
        require(value.isNotBlank()) { "PacketId cannot be blank" }
    }
    
    override fun toString(): String = value
    
    companion object {
        fun generate(): PacketId = PacketId(UUID.randomUUID().toString())
        
        fun fromStringOrNull(value: String?): PacketId? {
            // Returns null for null or blank input rather than throwing from init.
            return value?.takeIf { it.isNotBlank() }?.let { PacketId(it) }
        }
    }
}
