/*
 * Records one node's MTU change, stamped with the creation time unless given, with helpers for
 * direction and signed delta.
 */
package pro.fenmeto.meshed.protocol

data class MtuUpdateEvent(
    val nodeId: String?,
    val oldMtu: Int,
    val newMtu: Int,
    val timestamp: Long = System.currentTimeMillis()
) {
    fun isIncrease(): Boolean = newMtu > oldMtu
    
    fun getDelta(): Int = newMtu - oldMtu
}
