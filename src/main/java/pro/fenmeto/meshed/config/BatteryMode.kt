/*
 * Three power-usage levels as a plain enum with no attached data.
 */
package pro.fenmeto.meshed.config

enum class BatteryMode {

    ULTRA_LOW,


    BALANCED,


    PERFORMANCE
}
