/*
 * Summary of MTUs across nodes, with helpers for their spread and uniformity.
 */
package pro.fenmeto.meshed.protocol

data class MtuStats(
    val minMtu: Int,
    val maxMtu: Int,
    val avgMtu: Int,
    val nodeCount: Int
) {
    fun getRange(): Int = maxMtu - minMtu
    
    fun isHomogeneous(): Boolean = minMtu == maxMtu
}
