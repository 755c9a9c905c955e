/*
 * A candidate path stamped at creation, expired once strictly more than timeoutMs has elapsed.
 */
package pro.fenmeto.meshed.routing.multipath

data class PathInfo(
    val pathId: String?,
    val destination: String?,
    val nextHop: String?,
    val hopCount: Int,
    val timestamp: Long = System.currentTimeMillis()
) {
    fun isExpired(timeoutMs: Long): Boolean {
        return (System.currentTimeMillis() - timestamp) > timeoutMs
    }
}
