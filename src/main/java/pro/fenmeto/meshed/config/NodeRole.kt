/*
 * Lists the three roles a mesh node can take, as an enum.
 */
package pro.fenmeto.meshed.config

/**
 * Role of a node in the mesh.
 */
enum class NodeRole {
    DEVICE,
    BRIDGE,
    RELAY
}
