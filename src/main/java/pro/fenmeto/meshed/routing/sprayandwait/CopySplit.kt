/*
 * Plain value pairing a copy count to give and one to keep with a wait-phase flag.
 */
package pro.fenmeto.meshed.routing.sprayandwait

data class CopySplit(
    val copiesToGive: Int,
    val copiesToKeep: Int,
    val isWaitPhase: Boolean
)
