/*
 * Names the available router implementation kinds as enum constants.
 */
package pro.fenmeto.meshed.config

/**
 * Router implementation type
 */
enum class RouterType {
    FLOODING,
    BATMAN_IV,
    AODV,
    QOS,
    OLSR,
    GOSSIP,
    MULTIPATH,
    HIERARCHICAL,
    SPRAY_AND_WAIT
}
