/*
 * Possible link states a node reports for each neighbor in its HELLO messages.
 */
package pro.fenmeto.meshed.routing.olsr

/**
 * Link status in HELLO messages.
 */
enum class LinkStatus {
    ASYMMETRIC,  // We see neighbor, but neighbor doesn't see us
    SYMMETRIC,   // Bidirectional link confirmed (neighbor sees us too)
    LOST         // Link lost (neighbor timed out)
}
