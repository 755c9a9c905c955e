package pro.fenmeto.meshed.routing.olsr

/**
 * Willingness levels for MPR selection.
 * 
 * Higher willingness increases chance of being selected as MPR.
 */
enum class Willingness {
    /** Never be an MPR */
    NEVER,
    /** Low willingness to be MPR */
    LOW,
    /** Default willingness */
    DEFAULT,
    /** Preferred MPR */
    HIGH,
    /** Always be an MPR (if possible) */
    ALWAYS
}
